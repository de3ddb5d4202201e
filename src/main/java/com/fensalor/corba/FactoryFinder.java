/*
 * Resolves a factory class name for a given id and instantiates it, using the thread context class
 * loader when there is one. find checks, in order, the system property named by the id, an
 * orb.properties file under java.home/lib, and the first meaningful line of
 * META-INF/services/<id>; the first source that yields a name wins, and newInstance loads and
 * constructs it. A failure to load or build the class escapes as INITIALIZE only for the
 * system-property source; in the other two sources it is caught, and find moves on or returns
 * null.
 */
package com.fensalor.corba;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.omg.CORBA.INITIALIZE;

/**
 * ORBFactory查找器. 依次查找系统属性、java.home/lib/orb.properties 和 META-INF/services.
 */
public class FactoryFinder {

	/**
	 * Returns null when no source names a class; a SecurityException while reading the system
	 * property just skips that source.
	 */
	public static Object find(String factoryId) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		// Use the value of system property factoryId if specified
		try {
			String systemProp = System.getProperty(factoryId);
			if (systemProp != null)
				return newInstance(systemProp, cl);
		} catch (SecurityException se) {
		}

		// Try reading from java.home/lib/orb.properties
		try {
			String javaHome = System.getProperty("java.home");
			String configFile = javaHome + File.separator + "lib"
					+ File.separator + "orb.properties";

			File file = new File(configFile);
			if (file.exists()) {
				Properties props = new Properties();
				// The stream is closed in finally even if the file is malformed; any exception in
				// this block, including INITIALIZE from newInstance, is swallowed and the services
				// lookup runs next.
				FileInputStream fis = new FileInputStream(file);
				try {
					props.load(fis);
				} finally {
					fis.close();
				}

				String className = props.getProperty(factoryId);
				// An empty value counts as unset, so an entry such as "id=" falls through to
				// META-INF/services.
				if (className != null && className.length() != 0)
					return newInstance(className, cl);
			}
		} catch (Exception ex) {
		}

		// Try reading from META-INF/services
		String serviceId = "META-INF/services/" + factoryId;
		try {
			InputStream is = null;
			// With no context loader, the resource is looked up through the system class loader
			// instead.
			if (cl == null) // use the bootstrap classloader.
				is = ClassLoader.getSystemResourceAsStream(serviceId);
			else
				is = cl.getResourceAsStream(serviceId);

			if (is == null)
				return null;

			BufferedReader rd = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));
			// The first line that is not blank or a comment names the class, trimmed.
			String className = rd.readLine();
			// Text from '#' to end of line is dropped before trimming, so lines "# note", "" and "
			// a.B # x" yield "a.B"; a file holding only comments or blanks leaves null.
			while (className != null && (className = className.replaceFirst("#.*", "").trim()).length() == 0)
				className = rd.readLine();
			rd.close();

			if (className == null || className.length() == 0)
				return null;

			return newInstance(className, cl);
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 * 创建instance.
	 */
	private static Object newInstance(String className, ClassLoader cl) {
		try {
			Class c;
			// Class.forName here uses the loader that defined FactoryFinder itself.
			if (cl == null)
				c = Class.forName(className);
			else
				c = cl.loadClass(className);
			// Needs an accessible no-argument constructor; any failure other than a missing class,
			// such as a constructor exception, is reported as an instantiation failure.
			return c.newInstance();
		} catch (ClassNotFoundException ex) {
			throw new INITIALIZE("Provider " + className + " not found");
		} catch (Exception ex) {
			throw new INITIALIZE("Provider " + className
					+ " could not be instanitated");
		}
	}
}
