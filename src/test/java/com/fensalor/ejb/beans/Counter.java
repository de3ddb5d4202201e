/*
 * Remote business view of a counter: increment adds, done ends the session.
 */
package com.fensalor.ejb.beans;

import javax.ejb.Remote;

@Remote
public interface Counter {
    int increment(int by);
    void done();
}
