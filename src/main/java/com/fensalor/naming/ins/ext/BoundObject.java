package com.fensalor.naming.ins.ext;


/**
 * IDL:fensalor.com/NamingExt/BoundObject:1.0
 */
public interface BoundObject extends BoundObjectOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity 
{
} // interface BoundObject
