/*
 * Local view that NoteServlet calls; add can be told to fail after persisting.
 */
package com.fensalor.ejb.web;

import javax.ejb.Local;

@Local
public interface NoteStore {
    void add(int id, String text, boolean fail);
    String find(int id);
    long count(String text);
}
