/*
 * Remote business view with one read and one write operation, both returning text.
 */
package com.fensalor.ejb.beans;

import javax.ejb.Remote;

@Remote
public interface Single {
    String read();
    String write();
}
