package com.fensalor.corba.rmi;

/**
    This is a marker interface for objects which do not need to be copied.
*/
public interface ValuePassingOptimization {

}
