package com.fensalor.naming.ins.ext;


/**
 * Operations of JNamingContext: NamingContextExt plus bindings of serialized values, which the
 * server keeps as BoundObject entries.
 */
public interface JNamingContextOperations  extends org.omg.CosNaming.NamingContextExtOperations
{
  void bind_value (org.omg.CosNaming.NameComponent[] n, byte[] value) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound;
  void rebind_value (org.omg.CosNaming.NameComponent[] n, byte[] obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
} // interface JNamingContextOperations
