/*
 * IDL struct for one cluster member, holding a host name, a port and a weight; arrays of it form
 * the node list in a ViewNegotiation.
 */
package com.fensalor.corba.cluster.idl;

public final class ClusterNode implements org.omg.CORBA.portable.IDLEntity {

	public ClusterNode() {
	}

	public java.lang.String host_name = null;
	public short port = (short)0;
	public short weight = (short)0;

	public ClusterNode(java.lang.String host_name, short port, short weight) {
		this.host_name = host_name;
		this.port = port;
		this.weight = weight;
	}
}
