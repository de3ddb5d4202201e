/*
 * Represents a cluster view as an id and an ordered member list, either supplied directly or
 * converted from a JGroups view; every query reads that list, and its first entry is the
 * coordinator.
 */
package com.fensalor.cluster.impl;

import com.fensalor.cluster.spi.Endpoint;
import com.fensalor.cluster.spi.View;
import com.fensalor.org.jgroups.stack.IpAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ViewImpl implements View, Serializable {

    private long viewId;
    private List<Endpoint> members;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show in this view.
     */
    ViewImpl(long viewId, List<Endpoint> members) {
        this.viewId = viewId;
        this.members = members;
    }

    ViewImpl(com.fensalor.org.jgroups.View view) {
        viewId = view.getVid().getId();
        Vector members = view.getMembers();
        this.members = new ArrayList<Endpoint>(members.size());
        for (int i = 0; i < members.size(); i++) {
            // Each member must be an IpAddress; order is kept, so the JGroups member order decides
            // the coordinator.
            IpAddress address = (IpAddress) members.get(i);
            this.members.add(new EndpointImpl(address));
        }
    }

    public long getViewId() {
        return viewId;
    }

    public Endpoint[] getMembers() {
        Endpoint[] endpoints = new Endpoint[members.size()];
        return members.toArray(endpoints);
    }

    public Endpoint getCoordinator() {
        // Precondition: at least one member, since an empty list makes get(0) throw.
        return members.get(0);
    }

    public int size() {
        return members.size();
    }

    public boolean isMember(Endpoint endpoint) {
        return members.contains(endpoint);
    }

    public int indexOf(Endpoint endpoint) {
        return members.indexOf(endpoint);
    }
}
