/*
 * Holds the state, command, action and message of one deployment operation, set through the
 * setters by whoever runs it. The three is* queries compare the state by identity with the
 * StateType constants, so a null state answers false to each.
 */
package com.fensalor.deploy.manager;

import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.status.DeploymentStatus;

/**
 * The state of a deployment operation of a progress object.
 */
public class DeploymentStatusImpl implements DeploymentStatus {
    private StateType state;
    private CommandType command;
    private ActionType action;
    private String message;

    public StateType getState() {
        return state;
    }

    public void setState(StateType state) {
        this.state = state;
    }

    public CommandType getCommand() {
        return command;
    }

    public void setCommand(CommandType command) {
        this.command = command;
    }

    public ActionType getAction() {
        return action;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCompleted() {
        return state == StateType.COMPLETED;
    }

    public boolean isFailed() {
        return state == StateType.FAILED;
    }

    public boolean isRunning() {
        return state == StateType.RUNNING;
    }

    /**
     * Shows the command and the state, and adds a colon and the message only when a message is
     * set.
     */
    public String toString() {
        return command + " " + state + (message != null ? ": " + message : "");
    }
}
