/*
 * Streamable wrapper for a ClusterNode array used as an out or inout parameter, delegating
 * reading, writing and the TypeCode to ClusterNodeListHelper.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.TypeCode;

public final class ClusterNodeListHolder implements org.omg.CORBA.portable.Streamable{
		  public ClusterNode[] value = null;

	public ClusterNodeListHolder () {
	}

		  public ClusterNodeListHolder (ClusterNode[] initialValue) {
		value = initialValue;
	}

	public void _read (org.omg.CORBA.portable.InputStream i) {
		value = ClusterNodeListHelper.read(i);
	}

	public void _write (org.omg.CORBA.portable.OutputStream o) {
		ClusterNodeListHelper.write(o,value);
	}

	public TypeCode _type () {
		return ClusterNodeListHelper.type();
	}
}
