/*
 * Decides which JMX notifications pass to a listener. A notification passes only if its source is
 * a JDBCNotificationInfo, its datasource check succeeds and its event type is enabled.
 */
package com.fensalor.jdbc.trace;

import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationFilter;

public class JDBCNotificationFilter implements NotificationFilter {

	private static final long serialVersionUID = 1L;
	private List<String> enabledDatasources;
	private List<String> enabledEvents;
	
	public JDBCNotificationFilter(List<String> enabledDatasources, List<String> enabledEvents){
		// Both lists are copied, so later changes to the caller's lists do not change the filter.
		// A null argument becomes an empty list.
		this.enabledDatasources = new ArrayList<String>();
		this.enabledEvents = new ArrayList<String>();
		if( enabledEvents != null )
			this.enabledEvents.addAll(enabledEvents);
		if( enabledDatasources != null )
			this.enabledDatasources.addAll(enabledDatasources);
	}
	
	public boolean isNotificationEnabled(Notification notification) {
	
		boolean result = false;
		if (notification.getSource() instanceof JDBCNotificationInfo) {
			JDBCNotificationInfo dsInfo = (JDBCNotificationInfo)notification.getSource();
			// A record with no datasource name skips this check and passes on event type alone.
			// One example is a transaction event from JDBCTracer's six-argument trace. The
			// datasource match is case-sensitive.
			if (dsInfo.getDSName() != null && !enabledDatasources.contains(dsInfo.getDSName()))
				return false;
			// If the event list is empty, every notification is rejected.
			for (String sEnabledEvent:enabledEvents) {
				if (sEnabledEvent.equalsIgnoreCase(dsInfo.getEventType())) {
					result = true;
					break;
				}
			}
		}
					    
		return result;
	}
}
