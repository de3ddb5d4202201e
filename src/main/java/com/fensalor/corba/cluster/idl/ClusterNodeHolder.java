/*
 * Streamable wrapper that lets a ClusterNode travel as an out or inout parameter: _read replaces
 * the held value, and _write and _type both delegate to ClusterNodeHelper.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.TypeCode;

public final class ClusterNodeHolder implements org.omg.CORBA.portable.Streamable {
		  public ClusterNode value = null;

	public ClusterNodeHolder() {
	}

		   public ClusterNodeHolder(ClusterNode initialValue) {
			  value = initialValue;
		  }

	public void _read(org.omg.CORBA.portable.InputStream i) {
		value = ClusterNodeHelper.read(i);
	}

	public void _write(org.omg.CORBA.portable.OutputStream o) {
		ClusterNodeHelper.write(o,value);
	}

	public TypeCode _type() {
		return ClusterNodeHelper.type();
	}
}
