package com.fensalor.web.container.wrapper;

import com.fensalor.util.ClassLoaderUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Wraps an attribute value and hands out a deep copy of it when it is
 * accessed from an unrelated class loader.
 * 
 */

public class AttributeWrapper implements Serializable {

    static final long serialVersionUID = 309266816418685703L;

    private Object realObj;
    private boolean isSerial = true;
    private boolean isboot = false;
    /**
     * Transient fields are not restored on deserialization: objInBytes comes back as null, and
     * readObject sets both hashes from the real object's class loader.
     */
    private transient int classloaderHash;
    private transient int realloaderHash;
    private transient byte objInBytes[];

    public AttributeWrapper(Object realObj) {
	this(realObj, null);
    }

    /**
     * 
     * @param appName
     *            not used
     */
    public AttributeWrapper(Object realObj, String appName) {
	this.realObj = realObj;

	if (!(this.realObj instanceof Serializable))
	    isSerial = false;
	// Only the hash of the creating thread's context loader is kept, not the loader itself.
	classloaderHash = (Thread.currentThread().getContextClassLoader())
	        .hashCode();
	// A null value fails here with NullPointerException.
	ClassLoader ld = this.realObj.getClass().getClassLoader();

	/*
	 * classes loaded by the bootstrap loader have no class loader
	 */
	if (ld == null)
	    isboot = true;
	else
	    realloaderHash = ld.hashCode();
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
	in.defaultReadObject();
	ClassLoader ld = this.realObj.getClass().getClassLoader();
	if (ld != null)
	    classloaderHash = realloaderHash = ld.hashCode();
    }

    public Object getObject() throws ClassNotFoundException, IOException {
	return getObject(isSerial, null);
    }

    public Object getObject(boolean isSerial) throws ClassNotFoundException,
            IOException {
	return getObject(isSerial, null);
    }

    public Object getObject(String appName) throws ClassNotFoundException,
            IOException {
	return getObject(true, appName);
    }

    /**
     * Returns the real object, unless the current thread's context class
     * loader is related neither to the real object's class loader nor to the
     * loader that created this wrapper; in that case a deep copy is returned.
     * 
     * If isSerial is false, the real object is always returned. The appName
     * argument is not used.
     */
    public synchronized Object getObject(boolean isSerial, String appName)
            throws ClassNotFoundException, IOException {
	// This parameter shadows the field. getObject(String) always passes true, so a value that is
	// not Serializable throws NotSerializableException if the copy path is reached.
	if (!isSerial)
	    return realObj;

	int curCLhash = (Thread.currentThread().getContextClassLoader())
	        .hashCode();
	ClassLoader curCL = Thread.currentThread().getContextClassLoader();

	// After the first copy, each further copy is taken from the current state of realObj.
	if (this.objInBytes != null) {
	    if (curCLhash != classloaderHash
	            && !ClassLoaderUtil.isChild(this.realloaderHash, curCL)
	            && !ClassLoaderUtil.isChild(this.classloaderHash, curCL)) {
		this.objInBytes = convertObjectToBytes(realObj);
		return convertBytesToObject(this.objInBytes);
	    }
	    return realObj;
	} else {
	    // Bootstrap classes are visible from every loader, so no copy is needed.
	    if (isboot || ClassLoaderUtil.isChild(this.realloaderHash, curCL)) {

		/*
		 * the real object's class is visible from the current loader
		 */
		return this.realObj;
	    } else if (this.classloaderHash != curCLhash
	            && !ClassLoaderUtil.isChild(this.classloaderHash, curCL)) {
		/*
		 * unrelated loader: return a deep copy obj.
		 */
		this.objInBytes = convertObjectToBytes(realObj);
		// Each call deserializes a new instance, so changes made to the copy never reach realObj.
		return convertBytesToObject(objInBytes);
	    } else
		return this.realObj;
	}

    }

    /* Method for Object to Byte conversion. */
    private byte[] convertObjectToBytes(Object obj) throws IOException {
	AttributeOutputStream objOP = null;
	ByteArrayOutputStream baos = null;
	Throwable thr = null;
	try {
	    baos = new ByteArrayOutputStream();
	    objOP = new AttributeOutputStream(baos);
	    objOP.writeObject(obj);
	    baos.flush();
	    // The bytes are taken before the streams are closed in the finally block.
	    return baos.toByteArray();
	} finally {
	    if (objOP != null) {
		// A close failure is ignored because the bytes have already been produced.
		try {
		    objOP.close();
		} catch (IOException e2) {
		}
	    }

	    if (baos != null) {
		try {
		    baos.close();
		} catch (IOException e2) {
		}
	    }
	}
    }

    /* Method for byte to Object conversion. */
    private Object convertBytesToObject(byte[] bytes) throws IOException,
            ClassNotFoundException {
	ByteArrayInputStream baos = null;
	AttributeInputStream objIP = null;
	try {
	    baos = new ByteArrayInputStream(bytes);
	    objIP = new AttributeInputStream(baos);
	    return objIP.readObject();
	} finally {
	    if (objIP != null) {
		try {
		    objIP.close();
		} catch (IOException e2) {
		}
	    }
	    if (baos != null) {
		try {
		    baos.close();
		} catch (IOException e2) {
		}
	    }
	}
    }
}
