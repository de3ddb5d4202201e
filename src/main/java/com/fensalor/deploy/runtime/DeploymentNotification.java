package com.fensalor.deploy.runtime;

import com.fensalor.util.StringManager;

import javax.management.Notification;

/**
 * This is a Notification for application deployment.
 *
 */
public class DeploymentNotification extends Notification {
    /**
     * Distribute application notification type.
     */
    public static final String DISTRIBUTE = "deploy.distribute";

    /**
     * Start application notification type
     */
    public static final String START = "deploy.start";

    /**
     * Stop application notification type.
     */
    public static final String STOP = "deploy.stop";

    /**
     * Undeploy application notification type.
     */
    public static final String UNDEPLOY = "deploy.undeploy";

    /**
     * Redeploy application notification type
     */
    public static final String REDEPLOY = "deploy.redeploy";

    /**
     * Deploy status running indicator.
     */
    public static final int RUNNING = 0;

    /**
     * Deploy status completed indicator.
     */
    public static final int COMPLETED = 1;

    /**
     * Deploy status failed indicator.
     */
    public static final int FAILED = 2;

    private String name;
    /**
     * Starts at 0, which equals RUNNING, until setState is called.
     */
    private int state;

    /**
     * Shared by all instances; the message keys used below must exist in its bundle.
     */
    private static StringManager sm = StringManager.getManager();

	public DeploymentNotification(String type, String name, Object source) {
        // The sequence number is always 0 for these notifications, so it cannot be used to order
        // them.
        super(type, source, 0);
        this.name = name;
    }

    public DeploymentNotification(String type, String name, Object source, String message) {
        super(type, source, 0, message);
        this.name = name;
    }

    /**
     * Returns deployed application name
     *
     * @return deployed application name
     */
    public String getApplicationName() {
        return name;
    }

    /**
     * Returns current status of deployed application
     *
     * @return the current deployed application status
     */
    public int getState() {
        return state;
    }

    /**
     * Sets current deployed status of application
     *
     * @param state the current deployed status of application.
     */
    public void setState(int state) {
        this.state = state;
    }

    public boolean isRunning() {
        return state == RUNNING;
    }

    public boolean isCompleted() {
        return state == COMPLETED;
    }

    public boolean isFailed() {
        return state == FAILED;
    }

    @Override
    public String getMessage() {
        // A non-empty explicit message wins; an empty string counts as absent and falls through to
        // the generated text.
        String msg = super.getMessage();
        if (msg != null && msg.length() > 0) {
            return msg;
        }
        String type = this.getType();
        // REDEPLOY and any other type have no branch, and a state other than 0, 1 or 2 matches no
        // case, so both end in the null return below.
        if (type.equals(DISTRIBUTE)) {
            switch (state) {
                case RUNNING:
                    return sm.get("NOTIF_DISTRIBUTE");
                case COMPLETED:
                    return sm.get("NOTIF_DISTRIBUTE_COMPLETED");
                case FAILED:
                    return sm.get("NOTIF_DISTRIBUTE_FAILED");
            }
        } else if (type.equals(START)) {
            switch (state) {
                case RUNNING:
                    return sm.get("NOTIF_START");
                case COMPLETED:
                    return sm.get("NOTIF_START_COMPLETED");
                case FAILED:
                    return sm.get("NOTIF_START_FAILED");
            }
        } else if (type.equals(STOP)) {
            switch (state) {
                case RUNNING:
                    return sm.get("NOTIF_STOP");
                case COMPLETED:
                    return sm.get("NOTIF_STOP_COMPLETED");
                case FAILED:
                    return sm.get("NOTIF_STOP_FAILED");
            }
        } else if (type.equals(UNDEPLOY)) {
            switch (state) {
                case RUNNING:
                    return sm.get("NOTIF_UNDEPLOY");
                case COMPLETED:
                    return sm.get("NOTIF_UNDEPLOY_COMPLETED");
                case FAILED:
                    return sm.get("NOTIF_UNDEPLOY_FAILED");
            }
        }
        return null;
    }
}
