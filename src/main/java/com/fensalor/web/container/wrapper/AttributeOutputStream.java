package com.fensalor.web.container.wrapper;

import com.fensalor.util.DynamicClassLoader;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

final class AttributeOutputStream extends ObjectOutputStream {

    public AttributeOutputStream(OutputStream output) throws IOException {
	super(output);
	// Without this, replaceObject is never called and CORBA references would be written as they
	// are instead of being wrapped.
	enableReplaceObject(true);
    }

    /**
     * Writes the id of the class's DynamicClassLoader, or null if the class
     * was not loaded by one.
     */
    @Override
    protected void annotateClass(Class<?> clazz) throws IOException {
	String classLoaderId = null;
	ClassLoader cl = clazz.getClassLoader();

	if (cl instanceof DynamicClassLoader)
	    classLoaderId = ((DynamicClassLoader)cl).getId();

	// One object, possibly null, is written for every class descriptor, so the reading stream must
	// read exactly one object per class, in the same order.
	writeObject(classLoaderId);
    }

    /*
     * Wraps CORBA references so that they are turned back into references
     * on the local ORB when the stream is unmarshalled.
     * 
     * @see java.io.ObjectOutputStream#replaceObject(java.lang.Object)
     */
    @Override
    protected Object replaceObject(Object obj) {
	if (obj instanceof org.omg.CORBA.Object)
	    return new SerializableCORBAObject((org.omg.CORBA.Object)obj);
	else
	    return obj;
    }
}
