package com.fensalor.ejb.persistence;

/**
 * Told of each fault found while the abstract schemas of a module are built.
 */
public interface CMPExceptionListener {
    void descriptionErrorOccurred(CMPException e) throws CMPException;
}
