package com.fensalor.domain;

import javax.management.Notification;

/**
 * The Domain Notification.
 *
 * @see javax.management.Notification
 */
public class DomainNotification extends Notification {

     /** Default serial version UID for Serializable interface. */
	private static final long serialVersionUID = -258825858654581255L;

	/** Notification Type: Domain Start */
    public static final String START = "domain.start";

    /** Notification Type : Domain Stop */
    public static final String STOP = "domain.stop";
	
    /** Notification Type : Join to Domain */
    public static final String JOIN = "domain.join";
	
    /** Notification Type : leave from Domain */
    public static final String LEAVE = "domain.leave";


    /** Notification name */
    private String name = null;

    /**
     * The name is kept apart from source; type is meant to be one of the constants above.
     */
    public DomainNotification(String type, String name, Object source) {
        // The sequence number is always 0 here, so notifications from these constructors cannot be
        // told apart or ordered by sequence number.
        super(type, source, 0);
        this.name = name;
    }

    public DomainNotification(String type,String name, Object source,
            String message) {
        super(type, source, 0, message);
        this.name=name;
    }
 
	public String getName() {
        return name;
    }

  
}
