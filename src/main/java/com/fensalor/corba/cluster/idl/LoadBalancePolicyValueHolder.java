/*
 * Streamable wrapper for a LoadBalancePolicyValue out or inout parameter: _read replaces the value
 * with the decoded constant, and _write and _type delegate to LoadBalancePolicyValueHelper.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.TypeCode;

final public class LoadBalancePolicyValueHolder implements org.omg.CORBA.portable.Streamable {
		public LoadBalancePolicyValue value = null;

		public LoadBalancePolicyValueHolder() { }

		public LoadBalancePolicyValueHolder(LoadBalancePolicyValue initial) {
			value = initial;
		}

		public void _read(org.omg.CORBA.portable.InputStream i) {
			value = LoadBalancePolicyValueHelper.read(i);
		}

		public void _write(org.omg.CORBA.portable.OutputStream o) {
			LoadBalancePolicyValueHelper.write(o,value);
		}

		public TypeCode _type() {
			return LoadBalancePolicyValueHelper.type();
		}
}
