package com.ibm.CORBA.iiop;

/**
 * Stand-in for the class of the same name of the IBM ORB, which cannot be had here. Only the members
 * that corba/plugin/ibm calls; the ibm plugin is never chosen here.
 */
public interface ThreadPool {
    void init(ORB orb);

    void cleanup();

    void startWorkerThread(WorkUnit workUnit);
}
