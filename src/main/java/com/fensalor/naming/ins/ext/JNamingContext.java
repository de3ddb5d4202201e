package com.fensalor.naming.ins.ext;


/**
 * IDL:fensalor.com/NamingExt/JNamingContext:1.0
 */
public interface JNamingContext extends JNamingContextOperations, org.omg.CosNaming.NamingContextExt, org.omg.CORBA.portable.IDLEntity 
{
} // interface JNamingContext
