/*
 * Groups an ordered list of handlers with an optional filter string whose meaning is given by
 * filterType: a service name pattern, a port name pattern or protocol bindings.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.List;

public class HandlerChain {
    private String filter = null;
    private FILTER filterType;

    public static enum FILTER {SERVICE_NAME_PATTERN, PORT_NAME_PATTERN,
	PROTOCOL_BINDINGS}

    private List<Handler> handlers = Utils.newList();
  
    public String getFilter() {
	return filter;
    }
    
    public void setFilter(String filter) {
	this.filter = filter;
    }

    public FILTER getFilterType() {
	return filterType;
    }

    public void setFilterType(FILTER filterType) {
	this.filterType = filterType;
    }
    
    public List<Handler> getHandlers() {
	return handlers;
    }

    /**
     * Appends in call order without a duplicate check.
     */
    public void addHander(Handler handler) {
	handlers.add(handler);
    }
}
