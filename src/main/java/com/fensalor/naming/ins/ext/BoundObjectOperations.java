package com.fensalor.naming.ins.ext;


/**
 * Operations of BoundObject: the readonly attribute value holds the serialized form of the
 * bound value.
 */
public interface BoundObjectOperations 
{
  byte[] value ();
} // interface BoundObjectOperations
