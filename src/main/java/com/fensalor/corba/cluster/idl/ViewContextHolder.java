/*
 * Streamable wrapper for a ViewContext out or inout parameter: _read replaces the value, and
 * _write and _type delegate to ViewContextHelper.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.TypeCode;

final public class ViewContextHolder
		implements org.omg.CORBA.portable.Streamable {
		public ViewContext value = null;

		public ViewContextHolder () {
		}

		public ViewContextHolder (ViewContext initialValue) {
			value = initialValue;
		}

		public void _read (org.omg.CORBA.portable.InputStream i) {
			value = ViewContextHelper.read(i);
		}

		public void _write (org.omg.CORBA.portable.OutputStream o) {
			ViewContextHelper.write(o,value);
		}
		public TypeCode _type () {
			return ViewContextHelper.type();
		}
}
