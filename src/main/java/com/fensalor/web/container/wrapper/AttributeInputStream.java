package com.fensalor.web.container.wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads what AttributeOutputStream writes: after every class descriptor one
 * object, the id of the class's DynamicClassLoader or null. The classes are
 * resolved through the current thread's context class loader, so the copy
 * is made for the loader that asks for it.
 */
final class AttributeInputStream extends ObjectInputStream {

    public AttributeInputStream(InputStream input) throws IOException {
	super(input);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	// the class loader id written by AttributeOutputStream.annotateClass
	readObject();

	ClassLoader cl = Thread.currentThread().getContextClassLoader();
	if (cl != null) {
	    try {
		return Class.forName(desc.getName(), false, cl);
	    } catch (ClassNotFoundException e) {
	    }
	}
	return super.resolveClass(desc);
    }
}
