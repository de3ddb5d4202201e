package com.fensalor.deploy.runtime;

import com.fensalor.util.StringManager;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

/** Describes a specific method or methods of a bean class,
 * and defines concurrency settings for those methods.
 */
public class ConcurrentMethod {
	private EJBMethod beanMethod;
	private Boolean readLock;
	private Timeout accessTimeout;
	private static StringManager sm = StringManager.getManager();

	/** Constructs an empty ConcurrentMethod object.
	 */
	public ConcurrentMethod() {
	}

	/** Constructs a ConcurrentMethod object.
	 */
	public ConcurrentMethod(EJBMethod beanMethod) {
		this.beanMethod = beanMethod;
	}

	/** Returns the method identifier.
	 */
	public EJBMethod getBeanMethod() {
		return beanMethod;
	}

	/** Returns the lock type.
	 */
	public Boolean getReadLock() {
		return readLock;
	}

	/** Sets the lock type.
	 */
	public void setReadLock(Boolean readLock) {
		this.readLock = readLock;
	}

	/**
	 * A missing lock element leaves readLock null, which reports false here, so an unset lock
	 * reads as a write lock.
	 */
	public boolean isReadLock() {
		return readLock != null && readLock;
	}

	/** Returns the access timeout.
	 */
	public Timeout getAccessTimeout() {
		return accessTimeout;
	}

	/** Sets the access timeout.
	 */
	public void setAccessTimeout(Timeout accessTimeout) {
		this.accessTimeout = accessTimeout;
	}

	/**
	 * The method element is required and must come first; lock and access-timeout are optional and
	 * are read in that order.
	 */
	public void readXml(XmlReader in)
		throws ScanException, IOException
	{
//<concurrent-method>
//	<method>
//		<ejb-name>SingletonApp</ejb-name>
//		<method-name>getCount</method-name>
//		<method-params>
//			<method-param>java.lang.String</method-param>
//		</method-params>
//	</method>
//	<lock>Read</lock>
//	<access-timeout>
//		<timeout>3</timeout>
//		<unit>Seconds</unit>
//	</access-timeout>
//</concurrent-method>
		in.takeStart("concurrent-method");
		in.takeStart("method");
		beanMethod = new EJBMethod();
		beanMethod.readNamedMethod(in);
		in.takeEnd("method");
		String lock = in.peekLeaf("lock");
		if (lock != null) {
			// Matching ignores case, so "read" or "WRITE" is accepted; any other text is rejected
			// with the reader's current position.
			if (lock.equalsIgnoreCase("Read")) {
				readLock = true;
			} else if (lock.equalsIgnoreCase("Write")) {
				readLock = false;
			} else {
				throw new ScanException(sm.get("INVALID_LOCK"), in.getLocator());
			}
		}
		if (in.atStart("access-timeout")) {
		    in.takeStart("access-timeout");
			accessTimeout = new Timeout();
			accessTimeout.readXml(in);
			in.takeEnd("access-timeout");
		}
		in.takeEnd("concurrent-method");
	}
}
