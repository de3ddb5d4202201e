/*
 * Remote business view that schedules a timer after ms milliseconds, carrying info.
 */
package com.fensalor.ejb.beans;

import javax.ejb.Remote;

@Remote
public interface Timed {
    void start(long ms, String info);
}
