package com.fensalor.logging;

import com.fensalor.logging.manager.ServerLogManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * There is a single global LogManager object that is used to   
 * maintain a set of shared state about Loggers and log services. 
 * This LogManager maintains a hashtable mapping from Logger names
 * to Loggers and delegates logging properties, global Handlers
 * and the logging services to the server log manager.
 */
public class LogManager {
    /**
     * The one instance, created in the static initializer.
     */
    private static LogManager manager;
    private ServerLogManager delegate;

    // Table of named Loggers that maps Logger names to Loggers.  
    private Hashtable loggers;
    private Hashtable changeListeners = new Hashtable();

    static {
        // The JDK reads this property once, when it first creates its global manager. It must be
        // set before the constructor below calls getLogManager.
        System.setProperty("java.util.logging.manager", 
           "com.fensalor.logging.manager.ServerLogManager");
	// Level2 is touched afterwards so its levels exist by name before level properties go through
	// Level.parse.
	manager = new LogManager();

	// initialize log level
	Level2.ERROR.intValue();
    }

    protected LogManager() {
        // Holds only wrappers of this package, keyed by full name. The JDK manager keeps its own
        // loggers.
        loggers = new Hashtable();
        try {
            delegate = (ServerLogManager) java.util.logging.LogManager.getLogManager();
        } catch (ClassCastException cce) {
            // The JDK manager was already created as another class, so a separate ServerLogManager
            // is used.
            delegate = new ServerLogManager();
        }
    }

    /**
     * Return the global LogManager object.  
     */
    public static LogManager getLogManager() {
        return manager;
    }

    public void addPropertyChangeListener(final PropertyChangeListener l) 
            throws SecurityException {
        // JDK 9 replaced the property change listeners by configuration listeners.
        Runnable r = new Runnable() { public void run() {
            l.propertyChange(new PropertyChangeEvent(LogManager.this, null, null, null)); } };
        changeListeners.put(l, r);
        delegate.addConfigurationListener(r);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) 
            throws SecurityException {
        Runnable r = (Runnable) changeListeners.remove(l);
        if (r != null)
            delegate.removeConfigurationListener(r);
    }

    /**
     * Add a named Logger.  This does nothing and and returns false if a 
     * logger with the same name is already registered.
     * <p>
     * The Logger factory methods call this method to register 
     * each newly created Logger.
     *
     * @param logger the new Logger object.
     * @return true if the argument Logger was registered successfully, 
     *          false if a Logger of that name already exists.
     * @exception NullPointerException if the logger name is null.
     */
    public synchronized boolean addLogger(Logger logger) {
	// The first registration for a name wins. A later wrapper with the same name is not stored.
	String name = logger.getName();
	if (name == null) {
	    throw new NullPointerException();
	}
	Logger old = (Logger)loggers.get(name);
	if (old != null) {
	    // We already have a registered logger with the given name.
	    return false;
	}

	// We are adding a new entry.
	loggers.put(name, logger);
	return true;
    }

    /**
     * Method to find a named Logger.  
     * <p>
     * Note that since untrusted code can create Loggers with 
     * arbitrary names this method should not be relied on to 
     * find Loggers with security sensitive names. This method may 
     * return null
     * 
     * @param name name of the logger
     * @return matching logger or null if none is found
     */
    public synchronized Logger getLogger(String name) {
	// Unknown names give null. A null name throws NullPointerException from Hashtable.
	return (Logger) loggers.get(name);
    }

    /**
     * Get an enumeration of known logger names.
     * <p>
     * Note:  Loggers may be added dynamically as new classes are loaded.
     * This method only reports on the loggers that are currently registered.
     * 
     * @return enumeration of logger name strings
     */
    public Enumeration getLoggerNames() {
	// Names come from the delegate, not from the wrapper table, so they include loggers never
	// wrapped here.
	return delegate.getLoggerNames();
    }

    /**
     * Adds a logger handler that this log manager will add automatically to every logger
     * when being created.
     *
     * @param handler Logging handler
     *
     */
    public void addGlobalHandler(Handler handler) throws SecurityException {
      	delegate.addGlobalHandler(handler);
    }

    /**
     * Remove the specified logger handler, which is about to be destroyed or no long need
     * to be added to every new logging.
     *
     */
    public void removeGlobalHandler(Handler handler) throws SecurityException {
      	delegate.removeGlobalHandler(handler);
    }

    /**
     * Get the log handlers into array that are added automatically for every logger when
     * being created.
     *
     * @return the log handlers
     */
    public Handler[] getGlobalHandlers() 
            throws SecurityException {
	return delegate.getGlobalHandlers();
    }

    /**
     * Reinitialize the logging properties and reread the logging configuration
     * from the given stream.
     *
     * @exception IOException if there are IO problems reading the configuration.
     * @exception SecurityException  if not permitted to change the logging configuration.
     */
    public void readConfiguration(InputStream ins) throws IOException, SecurityException {
	delegate.readConfiguration(ins);
    }

    /** 
     * Get the value of a logging property.
     * The method returns null if the property is not found.
     * 
     * @param name      property name
     * @return          property value
     */
    public String getProperty(String name) {
	return delegate.getProperty(name);
    }

    /** 
     * Get the string value of a logging property,
     * with the default value if the property is not defined.
     * 
     * @param name 		 property name
     * @param defaultValue   default property value
     * @return               property value string
     */
    public String getStringProperty(String name, String defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        } else {
            // Values are trimmed. The default is returned as given.
            return value.trim();
        }
    }

    /** 
     * Get the integer value of a logging property,
     * with the default value if the property is not defined or not integer.
     * 
     * @param name 		property name
     * @param defaultValue  default property value
     * @return int		the default value if parsing failed
     */
    public int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        } else {
	    try {
                // Decimal only. Values such as "0x10" or "12k" give the default.
                return Integer.parseInt(value.trim());
	    } catch (Exception ex) {
	        return defaultValue;
	    }
        }
    }

    /** 
     * Get the boolean value of a logging property,
     * with the default value if the property is not defined.
     * 
     * @param name 		property name
     * @param defaultValue  default property value
     * @return boolean     the boolean value of the property, or the default value
     *                      if it is neither "true" nor "false". 
     */
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }

	// Case is ignored, but no trim is done, so " true" gives the default.
	value = value.toLowerCase();
	if (value.equals("true")) {
	    return true;
	} else if (value.equals("false")) {
	    return false;
	} else {
	    return defaultValue;
	}
    }

    /** 
     * Get the level value of a logging property,
     * with the default value if the property is not defined.
     * 
     * @param name 		property name
     * @param defaultValue  default property value
     * @return             the level value of the property, with the default value
     *                     returned if parsing failed.
     */
    public Level getLevelProperty(String name, Level defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        } else {
	    try {
                // Accepts a level name such as "FINE" or a number such as "800". Anything else
                // gives the default.
                return Level.parse(value.trim());
	    } catch (Exception ex) {
	        return defaultValue;
	    }
        }
    }

    /** 
     * Get the filter instance of a logging property,
     * with the default value if the property is not defined.
     * 
     * @param name      property name
     * @param defaultValue  default property value
     * @return             the filter instance of the property, with the default value
     *                     returned if loading the filter failed.
     */
    public Filter getFilterProperty(String name, Filter defaultValue) {
	String cname = getProperty(name);
	try {
	    if (cname == null) {
		return defaultValue;
            }
	    // Loaded through the system class loader and built with a public no-argument constructor.
	    // A missing class, a failing constructor or a non-Filter type gives the default.
	    Class clz = ClassLoader.getSystemClassLoader().loadClass(cname);
	    return (Filter)clz.newInstance();
	} catch (Exception ex) {
	    return defaultValue;
        }
    }

    /** 
     * Get the formatter instance of a logging property,
     * with the default value if the property is not defined.
     * 
     * @param name      property name
     * @param defaultValue  default property value
     * @return             the formatter instance of the property, with the default value
     *                     returned if loading the formatter failed.
     */
    public Formatter getFormatterProperty(String name, Formatter defaultValue) {
	String cname = getProperty(name);
	try {
	    if (cname == null) {
		return defaultValue;
            }
	    // Same loading rules as getFilterProperty. A non-Formatter type gives the default.
	    Class clz = ClassLoader.getSystemClassLoader().loadClass(cname);
	    return (Formatter)clz.newInstance();
	} catch (Exception ex) {
	    return defaultValue;
        }
    }

    /**
     * Starts the logging services. 
     */
    public void start() {
	delegate.start();
    }

    /**
     * Stops the logging services. 
     */
    public void stop() {
	delegate.stop();
    }

    /**
     * Flush all the global handlers.
     */
    public void flush() {
	delegate.flush();
    }

    /**
     * Check that the current context is trusted to control logging.
     *
     * @exception  SecurityException  if not permitted to control logging.
     */
    public void checkAccess() throws SecurityException {
	// Every configuring constructor in this package calls this first.
	delegate.checkAccess();
    }

}
