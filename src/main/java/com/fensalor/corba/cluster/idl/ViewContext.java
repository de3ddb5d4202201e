/*
 * IDL struct carrying only the view id that the client interceptor sends with each remote request.
 */
package com.fensalor.corba.cluster.idl;

public final class ViewContext implements org.omg.CORBA.portable.IDLEntity {

	public ViewContext() {
	}

	public int view_id = 0;

	public ViewContext(int view_id) {
		this.view_id = view_id;
	}
}
