package com.fensalor.logging;

import java.util.ResourceBundle;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * <strong>Fensalor</strong> enhanced java.util.logging.Logger wrapper.
 * In addition to the standard Logger operations, developers will have
 * enhanced operations. These operations are provided both for working with
 * loggers and for sending log records to them.
 *
 * @see java.util.logging.Logger
 */
public class Logger {
    /**
     * Every operation forwards to this JDK logger and the wrapper keeps no state of its own.
     * Level, filter and handlers set here are those of the JDK logger with the same name.
     */
    private java.util.logging.Logger delegate;

    /**
     * Every name from getLogger starts with this. "web" becomes "fensalor.web", and "fensalor.x"
     * becomes "fensalor.fensalor.x".
     */
    private static final String PREFIX_LOGGER_NAME = "fensalor";

    /**
     * Logger prefix.
     */
    public static final String LOGGER_PREFIX = PREFIX_LOGGER_NAME + ".";

    /**
     * Instances come from the factory methods or from subclasses.
     */
    protected Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    /**
     * Package access to the wrapped JDK logger.
     */
    java.util.logging.Logger getDelegate() {
        return delegate;
    }

    /**
     * Find or create a logger for a named subsystem.
     * The name of the logger is the specified name prefixed by
     * <code> "fensalor." </code>.
     *
     * If a logger with this name already exists it is returned.
     * Otherwise a new Logger is created.
     * 
     * @param name A name for the logger hierarchy. This should
     * be a dot-separated name and should correspond to the package 
     * name for the Java class, or sub-system being logged.
     * @return a suitable Logger
     */
    public static synchronized Logger getLogger(String name) {
        String prefixedName;
        // A null name throws NullPointerException. A blank name maps to "fensalor" itself. The
        // prefix uses the untrimmed name, so " web" gives "fensalor. web".
        if(name.trim().length()==0) {
            prefixedName = PREFIX_LOGGER_NAME;
        } else {
            prefixedName = PREFIX_LOGGER_NAME.concat(".").concat(name);
        }

        LogManager manager = LogManager.getLogManager();

        // Return the exist logger if any.
        Logger result = manager.getLogger(prefixedName);
        // Both getLogger variants lock the class, so they do not create two wrappers for one name
        // between them.
        if (result == null) {

            // Insure the java.util.logging.Logger had be created first.
            java.util.logging.Logger fwdLogger = java.util.logging.Logger.getLogger(prefixedName);

            // Now, create the fensalor Logger to wrap the java logger.
            fwdLogger = java.util.logging.Logger.getLogger(prefixedName);
	    // The result is read back from the manager, so if another wrapper was registered first,
	    // that one is returned.
	    manager.addLogger(new Logger(fwdLogger));
            result = manager.getLogger(prefixedName);
        }

        return result;
    }

    /**
     * Find or create a logger for a named subsystem. If a logger has
     * already been created with the same name it is returned. Otherwise
     * a new logger is created.
     *
     * @param name A name for the logger hierarchy. This should
     * be a dot-separated name and should correspond to the package 
     * name for the Java class, or sub-system being logged.
     * @param resourceBundleName  name of ResourceBundle to be used for
     *         localizing messages for this logger.
     *         May be <CODE>null</CODE> if none of the messages require
     *         localization.
     * @return a suitable Logger
     */
    public static synchronized Logger getLogger(String name, String resourceBundleName) {
        String prefixedName;
        if(name.trim().length()==0) {
            prefixedName = PREFIX_LOGGER_NAME;
        } else {
            prefixedName = PREFIX_LOGGER_NAME.concat(".").concat(name);
        }
        LogManager manager = LogManager.getLogManager();

        Logger result = manager.getLogger(prefixedName);
        // When a wrapper exists, it is returned unchanged and resourceBundleName is not checked
        // against it.
        if (result == null) {

            // Create the java Logger for this logger to wrap.
            java.util.logging.Logger fwdLogger = 
		java.util.logging.Logger.getLogger(prefixedName,resourceBundleName);
            manager.addLogger(new Logger(fwdLogger));
            result = manager.getLogger(prefixedName);
        }

        return result;
    }

    /**
     * Create an anonymous Logger.
     * <p>
     * The newly created Logger is not registered in the LogManager namespace.
     *
     * @return a new anonymous Logger.
     */
    public static synchronized Logger getAnonymousLogger() {
        // Not registered with the manager. Each call gives a new wrapper whose name is null.
        return new Logger(java.util.logging.Logger.getAnonymousLogger());
    }


    /**
     * Create an anonymous Logger.
     * The newly created Logger is not registered in the LogManager namespace.
     * @param resourceBundleName  name of ResourceBundle to be used for
     *         localizing messages for this logger.
     *         May be null if none of the messages require localization.
     *
     * @return a new anonymous Logger.
     */
    public static synchronized Logger getAnonymousLogger(String resourceBundleName) {
        // Same as getAnonymousLogger(), with a bundle for localizing messages.
        return new Logger(java.util.logging.Logger.getAnonymousLogger(resourceBundleName));
    }

    /**
     * Returns the ResourceBundle used by this logger.
     *
     * @return the ResourceBundle used by this logger
     */
    public ResourceBundle getResourceBundle() {
        return delegate.getResourceBundle();
    }

    /**
     * Returns the ResourceBundle name used by this logger.
     *
     * @return the ResourceBundle name used by this logger
     */
    public String getResourceBundleName() {
        return delegate.getResourceBundleName();
    }

    /**
     * Set a filter to control output on this Logger.
     * <P>
     * After passing the initial "level" check, the Logger will
     * call this Filter to check if a log record should really
     * be published.
     *
     * @param filter a filter object (may be null)
     * @exception  SecurityException  if a security manager exists,
     *             this method is called, and the caller does not have
     *              logging control permissions.
     */
    public void setFilter(Filter filter) throws SecurityException {
        delegate.setFilter(filter);
    }

    /**
     * Get the current filter for this Logger.
     *
     * @return  a filter object (may be null)
     */
    public Filter getFilter() {
	return delegate.getFilter();
    }

    /**
     * Log a LogRecord.
     *
     * @param record the LogRecord to be published
     */
    public void log(java.util.logging.LogRecord record) {
	// Level and filter checks happen in the JDK logger, not here.
	delegate.log(record);
    }

    /**
     * Log a message, with no arguments.
     * <p>
     * If the logger is currently enabled for the given message level then
     * the given message is forwarded to all the registered output
     * Handler objects.
     * <p>
     * @param level One of the message level identifiers, e.g. SEVERE
     * @param msg The string message (or a key in the message catalog)
     */
    public void log(Level level, String msg) {
	delegate.log(level, msg);
    }

    /**
     * Log a message, with an array of object arguments.
     * <p>
     * If the logger is currently enabled for the given message level then
     * a corresponding LogRecord is created and forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param level One of the message level identifiers, e.g. SEVERE
     * @param msg The string message (or a key in the message catalog)
     * @param params Array of parameters to the message
     */
    public void log(Level level, String msg, Object params[]) {
	delegate.log(level, msg, params);
    }

    /**
     * Log a message, with an associated Throwable.
     * <p>
     * If the logger is currently enabled for the given message level then
     * the given message is forwarded to all the registered output
     * Handler objects.
     * <p>
     * @param level One of the message level identifiers, e.g. SEVERE
     * @param msg The string message (or a key in the message catalog)
     * @param thrown  Throwable associated with log message
     */
    public void log(Level level, String msg, Throwable thrown) {
	delegate.log(level, msg, thrown);
    }

    /**
     * Log a FATAL message.
     * <p>
     * If the logger is currently enabled for the FATAL message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public void fatal(String msg) {
	// FATAL (1100) passes any logger level up to SEVERE. Only OFF or a custom level above 1100
	// drops it.
	delegate.log(Level2.FATAL, msg);
    }

    /**
     * Log a FATAL message, with array of object arguments.
     * <p>
     * If the logger is currently enabled for the FATAL message
     * level then a corresponding LogRecord is created and forwarded
     * to all the registered output Handler objects.
     * <p>
     * The msg string is localized using the given resource bundle.
     * If the resource bundle is null, then the msg string is not localized.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     * @param args Array of parameters to the message
     */
    public void fatal(String msg, Object[] args) {
	delegate.log(Level2.FATAL, msg, args);
    }

    /**
     * Log a FATAL message, with associated Throwable information.
     * <p>
     * If the logger is currently enabled for the FATAL message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public void fatal(String msg, Throwable thrown) {
	delegate.log(Level2.FATAL, msg, thrown);
    }

    /**
     * Log a ERROR message.
     * <p>
     * If the logger is currently enabled for the ERROR message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public void error(String msg) {
	// ERROR (950) passes a logger set to WARNING (900) but is dropped by one set to SEVERE (1000).
	// ConsoleHandler writes it to the error stream.
	delegate.log(Level2.ERROR, msg);
    }

    /**
     * Log a ERROR message, with array of object arguments.
     * <p>
     * If the logger is currently enabled for the ERROR message
     * level then a corresponding LogRecord is created and forwarded
     * to all the registered output Handler objects.
     * <p>
     * The msg string is localized using the given resource bundle.
     * If the resource bundle is null, then the msg string is not localized.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     * @param args Array of parameters to the message
     */
    public void error(String msg, Object[] args) {
	delegate.log(Level2.ERROR, msg, args);
    }

    /**
     * Log a ERROR message, with associated Throwable information.
     * <p>
     * If the logger is currently enabled for the ERROR message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public void error(String msg, Throwable thrown) {
	delegate.log(Level2.ERROR, msg, thrown);
    }

    /**
     * Log a WARNING message.
     * <p>
     * If the logger is currently enabled for the WARNING message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public void warning(String msg) {
	// Level2.WARNING is the inherited standard WARNING (900). Level2 defines no level of that
	// name.
	delegate.log(Level2.WARNING, msg);
    }

    /**
     * Log a WARNING message, with array of object arguments.
     * <p>
     * If the logger is currently enabled for the WARNING message
     * level then a corresponding LogRecord is created and forwarded
     * to all the registered output Handler objects.
     * <p>
     * The msg string is localized using the given resource bundle.
     * If the resource bundle is null, then the msg string is not localized.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     * @param args Array of parameters to the message
     */
    public void warning(String msg, Object[] args) {
        delegate.log(Level2.WARNING, msg, args);
    }

    /**
     * Log a WARNING message, with associated Throwable information.
     * <p>
     * If the logger is currently enabled for the WARNING message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public void warning(String msg, Throwable thrown) {
	delegate.log(Level2.WARNING, msg, thrown);
    }

    /**
     * Log a NOTICE message.
     * <p>
     * If the logger is currently enabled for the NOTICE message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public void notice(String msg) {
	// NOTICE (850) is kept by a logger at INFO (800) and dropped by one at WARNING (900).
	delegate.log(Level2.NOTICE, msg);
    }

    /**
     * Log a NOTICE message, with array of object arguments.
     * <p>
     * If the logger is currently enabled for the NOTICE message
     * level then a corresponding LogRecord is created and forwarded
     * to all the registered output Handler objects.
     * <p>
     * The msg string is localized using the given resource bundle.
     * If the resource bundle is null, then the msg string is not localized.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     * @param args Array of parameters to the message
     */
    public void notice(String msg, Object[] args) {
	delegate.log(Level2.NOTICE, msg, args);
    }

    /**
     * Log a NOTICE message, with associated Throwable information.
     * <p>
     * If the logger is currently enabled for the NOTICE message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public void notice(String msg, Throwable thrown) {
	delegate.log(Level2.NOTICE, msg, thrown);
    }

    /**
     * Log a INFO message.
     * <p>
     * If the logger is currently enabled for the INFO message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public void info(String msg) {
	// Level2.INFO is the inherited standard INFO (800).
	delegate.log(Level2.INFO, msg);
    }

    /**
     * Log a INFO message, with array of object arguments.
     * <p>
     * If the logger is currently enabled for the INFO message
     * level then a corresponding LogRecord is created and forwarded
     * to all the registered output Handler objects.
     * <p>
     * The msg string is localized using the given resource bundle.
     * If the resource bundle is null, then the msg string is not localized.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     * @param args Array of parameters to the message
     */
    public void info(String msg, Object[] args) {
	delegate.log(Level2.INFO, msg, args);
    }

    /**
     * Log a INFO message, with associated Throwable information.
     * <p>
     * If the logger is currently enabled for the INFO message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public void info(String msg, Throwable thrown) {
	delegate.log(Level2.INFO, msg, thrown);
    }

    /**
     * Log a DEBUG message.
     * <p>
     * If the logger is currently enabled for the DEBUG message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public boolean debug(String msg) {
	// The constant true lets the call stand as an assert condition. It does not tell whether the
	// record was logged. DEBUG (600) is kept at FINE (500) and dropped at CONFIG (700).
	delegate.log(Level2.DEBUG, msg);
        return true;
    }

    /**
     * Log a DEBUG message, with array of object arguments.
     * <p>
     * If the logger is currently enabled for the DEBUG message
     * level then a corresponding LogRecord is created and forwarded
     * to all the registered output Handler objects.
     * <p>
     * The msg string is localized using the given resource bundle.
     * If the resource bundle is null, then the msg string is not localized.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     * @param args Array of parameters to the message
     */
    public boolean debug(String msg, Object[] args) {
	// Always returns true, as debug(String) does.
	delegate.log(Level2.DEBUG, msg, args);
        return true;
    }

    /**
     * Log a DEBUG message, with associated Throwable information.
     * <p>
     * If the logger is currently enabled for the DEBUG message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * <p>
     * @param msg The string message (or a key in the message catalog)
     */
    public boolean debug(String msg, Throwable thrown) {
	// Always returns true, as debug(String) does.
	delegate.log(Level2.DEBUG, msg, thrown);
        return true;
    }


    /**
     * Set the log level specifying which message levels will be logged by this Logger.
     * Message levels lower than this value will be discarded.
     * <p>
     * The level value Level.OFF can be used to turn off logging.
     *
     * @param level The new value for the log level (possibly null)
     *
     * @exception  SecurityException  if a security manager exists,
     *                and the current thread does not have logging control permission.
     */
    public void setLevel(Level level) throws SecurityException {
	// A null level makes the logger inherit the effective level of its parent in the JDK
	// dotted-name hierarchy.
	delegate.setLevel(level);
    }

    /**
     * Get the log Level that has been specified for this Logger. The result
     * may be null, which means that this logger's effective level will
     * be inherited from its parent.
     *
     * @return This Logger's level
     */
    public Level getLevel() {
        return delegate.getLevel();
    }

    /**
     * Check if a given log level will be processed by this Logger.
     *
     * @param level a message logging level
     * @return true if the given message level is currently being logged.
     */
    public boolean isLoggable(Level level) {
        // Checks the level only, not the filter.
        return delegate.isLoggable(level);
    }

    /**
     * Get the name for this logger.
     * @return logger name.  Will be null for anonymous Loggers.
     */
    public String getName() {
        return delegate.getName();
    }

    /**
     * Add a log Handler to receive logging messages.
     *
     * @param handler a logging Handler
     * @exception  SecurityException  if a security manager exists,
     *             this method is called, and the caller does not have
     *             logging control permission.
     */
    public void addHandler(Handler handler) throws SecurityException {
	delegate.addHandler(handler);
    }

    /**
     * Remove a log Handler.
     *
     * @param handler a logging Handler
     * @exception  SecurityException  if a security manager exists,
     *             this method is called, and the caller does not have logging 
     *             control permission.
     */
    public void removeHandler(Handler handler) throws SecurityException {
	delegate.removeHandler(handler);
    }

    /**
     * Get the Handlers associated with this logger.
     *
     * @return an array of all registered Handlers
     */
    public Handler[] getHandlers() throws SecurityException {
	// Only the handlers added to this logger, not those of its parents.
	return delegate.getHandlers();
    }

    /**
     * Specify whether or not this logger should send its output
     * to the parent Logger.
     *
     * @param useParentHandlers true if output is to be sent to the logger's parent.
     */
    public void setUseGlobalHandlers(boolean useParentHandlers) {
	// "Global" here maps to the JDK parent handlers. With false, records reach only this logger's
	// own handlers.
	delegate.setUseParentHandlers(useParentHandlers);
    }

    /**
     * Discover whether or not this logger is sending its output
     * to its parent logger.
     *
     * @return  true if output is to be sent to the logger's parent
     */
    public boolean getUseGlobalHandlers() {
	return delegate.getUseParentHandlers();
    }

}
