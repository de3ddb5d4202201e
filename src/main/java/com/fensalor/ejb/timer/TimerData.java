/*
 * Serializable record of a timer as stored: id, container name, initial expiration, interval, and
 * primary key and info held as byte arrays. Those bytes are decoded only through the owning
 * container's deserializeObject, both when keys are matched and when getTimer rebuilds a live
 * EJBTimer with the container looked up by name.
 */
package com.fensalor.ejb.timer;

import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

final class TimerData implements Serializable {
    private TimerId timerId;
    private String containerName;
    private byte[] pkeyBytes;
    private Date initialExpiration;
    private long intervalDuration;
    private byte[] infoBytes;

    TimerData(TimerId timerId, String containerName, byte[] pkeyBytes,
            Date initialExpiration, long intervalDuration, byte[] infoBytes) {
        this.timerId = timerId;
        this.containerName = containerName;
        this.pkeyBytes = pkeyBytes;
        this.initialExpiration = initialExpiration;
        this.intervalDuration = intervalDuration;
        this.infoBytes = infoBytes;
    }

    TimerId getTimerId() {
        return timerId;
    }

    String getContainerName() {
        return containerName;
    }

    Object getPrimaryKey(Container container) {
        try {
            return container.deserializeObject(pkeyBytes);
        } catch (Exception e) {
            return null;
        }
    }

    EJBTimer getTimer() throws IOException, ClassNotFoundException {
        EJBManager ejbMgr = EJBService.getEJBManager();
        Container container = ejbMgr.getContainer(containerName);
        // A missing container is reported as IOException, which restoreTimer catches to drop the
        // entry.
        if (container == null)
            throw new IOException("EJB container no longer exists");
        return new EJBTimer(timerId, container,
                    container.deserializeObject(pkeyBytes), initialExpiration,
                    intervalDuration,
                    (Serializable) container.deserializeObject(infoBytes));
    }
}
