/*
 * Tracks the progress of one deployment command. The constructor starts the shared status as
 * RUNNING with action EXECUTE for the given command type. The code running the command records
 * result module IDs, polls isStopped, and reports through sendMessage or sendEvent. Each report
 * updates that status and notifies a snapshot of the registered listeners. The two lists are each
 * guarded by their own monitor, and the stop flag is volatile so another thread sees it.
 */
package com.fensalor.deploy.manager;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.OperationUnsupportedException;
import javax.enterprise.deploy.spi.status.ClientConfiguration;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;

public class ProgressObjectImpl implements ProgressObject {
    /**
     * One status object is changed in place by sendEvent and handed out by getDeploymentStatus and
     * in every event, so readers see the latest state and message rather than a copy taken at
     * event time.
     */
    private transient DeploymentStatusImpl status;
    /**
     * Volatile so that a stop() from one thread is seen by the thread polling isStopped();
     * stopping only sets this flag, and the running work has to check it.
     */
    private transient volatile boolean stopped;
    /**
     * Module ID placed in every ProgressEvent; it is null until setTargetModuleID is called.
     */
    private transient TargetModuleID targetModuleID;
    private transient List<TargetModuleID> resultTargetModuleIDs = new ArrayList<TargetModuleID>();
    private transient List<ProgressListener> progressListeners = new ArrayList<ProgressListener>();

    public ProgressObjectImpl(CommandType type) {
        status = new DeploymentStatusImpl();
        status.setCommand(type);
        status.setState(StateType.RUNNING);
        status.setAction(ActionType.EXECUTE);
    }

    @Override
    public DeploymentStatus getDeploymentStatus() {
        return status;
    }

    @Override
    public TargetModuleID[] getResultTargetModuleIDs() {
        // Copies under the list's lock, so callers get their own array even while
        // addResultTargetModuleID runs; an empty list gives a zero-length array.
        synchronized (resultTargetModuleIDs) {
            TargetModuleID[] ids = new TargetModuleID[resultTargetModuleIDs.size()];
            resultTargetModuleIDs.toArray(ids);
            return ids;
        }
    }

    public void setTargetModuleID(TargetModuleID targetModuleID) {
        this.targetModuleID = targetModuleID;
    }

    public void addResultTargetModuleID(TargetModuleID id) {
        synchronized (resultTargetModuleIDs) {
            resultTargetModuleIDs.add(id);
        }
    }

    @Override
    public ClientConfiguration getClientConfiguration(TargetModuleID targetModuleID) {
        // client configurations are not supported
        return null;
    }

    @Override
    public boolean isCancelSupported() {
        return false;
    }

    @Override
    public void cancel() throws OperationUnsupportedException {
        throw new OperationUnsupportedException("Cancel unsupported");
    }

    @Override
    public boolean isStopSupported() {
        return true;
    }

    @Override
    public void stop() throws OperationUnsupportedException {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void addProgressListener(ProgressListener listener) {
        synchronized (progressListeners) {
            progressListeners.add(listener);
        }
    }

    @Override
    public void removeProgressListener(ProgressListener listener) {
        synchronized (progressListeners) {
            progressListeners.remove(listener);
        }
    }

    public void sendMessage(String message) {
        // Keeps the state RUNNING and replaces only the message.
        sendEvent(StateType.RUNNING, message);
    }

    public void sendEvent(StateType type, String message) {
        // State and message are set before any listener runs, so each handler reads them from the
        // event's status.
        status.setState(type);
        status.setMessage(message);
        ProgressListener[] listeners;

        // Listeners are copied under the lock and called outside it, so a handler can add or
        // remove listeners without a ConcurrentModificationException and without the lock being
        // held during callbacks.
        synchronized (progressListeners) {
            listeners = new ProgressListener[progressListeners.size()];
            progressListeners.toArray(listeners);
        }

        // With no listeners no event object is built, but the status above has still been updated.
        if (listeners.length > 0) {
            ProgressEvent event = new ProgressEvent(this, targetModuleID, status);
            for (ProgressListener lsnr : listeners) {
                lsnr.handleProgressEvent(event);
            }
        }
    }
}
