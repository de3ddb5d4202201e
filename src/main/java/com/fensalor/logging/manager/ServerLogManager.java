package com.fensalor.logging.manager;

import com.fensalor.server.VMOptions;
import com.fensalor.util.Utils;
import java.util.concurrent.BlockingQueue;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerLogManager extends LogManager {
	/*
	 * The set of global handlers. Every logged record is also published to
	 * these. We use a CopyOnWriteList for "lock free" access.
	 */
	private List<Handler> globalHandlers = Utils.newCopyOnWriteList();
	/*
	 * Definitions of Loggers and their associated Handlers. This collection is
	 * set by readConfiguration() and then read by addLogger(), so it must be
	 * thread-safe.
	 */
	private Map<String, LoggerDef> loggerDefs = new Hashtable<String, LoggerDef>();
	// Handler properties.
	private Properties handlerProps = null;
	// Asynchronous push.
	private static final int MAX_QUEUE_SIZE = 1 * 1024;
	private volatile PushThread pushThread = new PushThread();
	private static final Handler[] ZERO_LENGTH_HANDLERS = new Handler[0];
	private static final String LOGGING_DTD_URI = "http://www.fensalor.com/dtds/logging.dtd";
	private static final String LOGGING_DTD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!ELEMENT logging (handler*, logger*)>"
			+ "<!ELEMENT handler (property*, filter?, formatter?)>"
			+ "<!ATTLIST handler"
			+ "          class CDATA #REQUIRED"
			+ " >"
			+ "<!ELEMENT filter EMPTY>"
			+ "<!ATTLIST filter"
			+ "          class CDATA #REQUIRED"
			+ " >"
			+ "<!ELEMENT formatter EMPTY>"
			+ "<!ATTLIST formatter"
			+ "          class CDATA #REQUIRED"
			+ " >"
			+ "<!ELEMENT property EMPTY>"
			+ "<!ATTLIST property"
			+ "          name CDATA #REQUIRED"
			+ "          value CDATA #REQUIRED"
			+ " >"
			+ "<!ELEMENT logger (handler*)>"
			+ "<!ATTLIST logger"
			+ "          name CDATA #REQUIRED"
			+ "          level CDATA #REQUIRED"
			+ "          useParentHandlers (true|false) \"true\""
			+ " >";
	private static final String PATTERN_KEY = "java.util.logging.FileHandler.pattern";
	private static final String DOMAIN_HOME_KEY = "com.fensalor.domain.home";
	private static final String HOME_KEY = "com.fensalor.home";

	public ServerLogManager() {
		// run the push thread at the lowest priority
		pushThread.setPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * Registers a new LazyLogger with the same name and resource bundle in place of the given
	 * logger. Configured handlers are attached only when the name was not already registered.
	 */
	public synchronized boolean addLogger(Logger logger) {
		LazyLogger l = new LazyLogger(logger.getName(),
				logger.getResourceBundleName());
		boolean ok = super.addLogger(l);
		if (ok) {
			LoggerDef ldef = loggerDefs.get(l.getName());
			if (ldef != null)
				doAddHandlers(l, ldef);
		}
		return ok;
	}

	public void addGlobalHandler(Handler handler) throws SecurityException {
		// Null is rejected before the access check.
		if (handler == null)
			throw new NullPointerException();
		checkAccess();
		globalHandlers.add(handler);
	}

	public void removeGlobalHandler(Handler handler) throws SecurityException {
		checkAccess();
		globalHandlers.remove(handler);
	}

	public Handler[] getGlobalHandlers() throws SecurityException {
		checkAccess();
		return getGlobalHandlersNoCheck();
	}

	/*
	 * Get the global Handlers[] list "fast".
	 */
	Handler[] getGlobalHandlersNoCheck() {
		// Returns a new array sized to the current list, so changes made later do not affect
		// callers.
		return globalHandlers.toArray(ZERO_LENGTH_HANDLERS);
	}

	/**
	 * While a handler is being built, only that handler's properties are visible. A name not among
	 * them returns null and does not fall back to the manager's properties.
	 */
	public String getProperty(String name) {
		if (handlerProps != null)
			return handlerProps.getProperty(name);
		return super.getProperty(name);
	}

	/**
	 * Intentionally empty; the configuration is cleared only through doReset().
	 */
	public void reset() throws SecurityException {
		// We don't allow reset(). That is we don't allow arbitrary user
		// programs to allow a reset() of our initial configuration.
	}

	/**
	 * Close failures are ignored so every global handler is closed. Clearing loggerDefs makes the
	 * next configuration replace the old one entirely.
	 */
	private synchronized void doReset() throws SecurityException {
		super.reset();
		for (Handler handler : globalHandlers) {
			try {
				handler.close();
			} catch (Exception ex) {
			}
		}
		globalHandlers.clear();
		loggerDefs.clear();
	}

	/*
	 * No-op; the configuration is only read from a stream.
	 */
	public void readConfiguration() throws IOException, SecurityException {
	}

	// Reads the XML logging configuration from the stream.
	public void readConfiguration(InputStream ins) throws IOException,
			SecurityException {
		checkAccess();
		// The reset happens before parsing, so a parse error leaves the old configuration already
		// discarded.
		doReset();

		List<HandlerDef> handlerDefs = new Vector<HandlerDef>();
		try {
			Resolver resolver = new Resolver();
			InputSource in = new InputSource(ins);
			XmlReader reader = XmlReader.open(in, resolver);
			try {
				readXml(reader, handlerDefs, loggerDefs);
			} finally {
				reader.close();
			}
		} catch (ScanException ex) {
			throw new IOException("Error loading logging configuration: " + ex);
		}

		// Pass the logger levels to the superclass as properties.
		Properties props = new Properties();
		for (LoggerDef ldef : loggerDefs.values())
			props.put(ldef.name + ".level", ldef.level);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null);
		super.readConfiguration(new ByteArrayInputStream(out.toByteArray()));

		// Instantiate the global handlers.
		synchronized (this) {
			for (HandlerDef hdef : handlerDefs) {
				Handler h = initializeHandler(hdef);
				if (h != null)
					addGlobalHandler(h);
			}
		}

		// Attach handlers to the loggers that already exist, without
		// creating new ones.
		synchronized (this) {
			for (LoggerDef ldef : loggerDefs.values()) {
				Logger l = getLogger(ldef.name);
				if (l != null)
					doAddHandlers(l, ldef);
			}
		}
	}

	private void readXml(XmlReader reader, List<HandlerDef> handlerDefs,
			Map<String, LoggerDef> loggerDefs) throws ScanException, IOException {
		reader.takeStart("logging");
		// As the DTD requires, all handlers come before all loggers.
		while (reader.atStart("handler"))
			handlerDefs.add(readHandlerDef(reader));
		while (reader.atStart("logger")) {
			LoggerDef ldef = readLoggerDef(reader);
			// A repeated logger name replaces the earlier definition.
			loggerDefs.put(ldef.name, ldef);
		}
		reader.takeEnd("logging");
	}

	private HandlerDef readHandlerDef(XmlReader reader) throws ScanException,
			IOException {
		HandlerDef hdef = new HandlerDef();
		reader.takeStart("handler");
		hdef.name = reader.takeAttribute("class");
		hdef.props = new Properties();
		while (reader.atStart("property")) {
			reader.takeStart();
			String name = reader.takeAttribute("name");
			String value = reader.takeAttribute("value");
			// Keys are prefixed with the handler class so the handler finds them through
			// getProperty(). For example, "level" on FileHandler becomes
			// "java.util.logging.FileHandler.level".
			hdef.props.put(hdef.name + "." + name, value);
			reader.takeEnd();
		}
		if (reader.atStart("filter")) {
			reader.takeStart();
			String className = reader.takeAttribute("class");
			hdef.props.put(hdef.name + ".filter", className);
			reader.takeEnd();
		}
		if (reader.atStart("formatter")) {
			reader.takeStart();
			String className = reader.takeAttribute("class");
			hdef.props.put(hdef.name + ".formatter", className);
			reader.takeEnd();
		}
		reader.takeEnd("handler");
		fixup(hdef);
		return hdef;
	}

	private LoggerDef readLoggerDef(XmlReader reader) throws ScanException,
			IOException {
		LoggerDef ldef = new LoggerDef();
		reader.takeStart("logger");
		ldef.name = reader.takeAttribute("name");
		ldef.level = reader.takeAttribute("level");
		// Defaults to true; only "false", in any case, disables parent handlers.
		String b = reader.peekAttribute("useParentHandlers");
		if (b != null && b.equalsIgnoreCase("false"))
			ldef.useParentHandlers = false;
		else
			ldef.useParentHandlers = true;
		while (reader.atStart("handler")) {
			HandlerDef hdef = readHandlerDef(reader);
			if (ldef.handlerDefs == null)
				ldef.handlerDefs = new Vector<HandlerDef>();
			ldef.handlerDefs.add(hdef);
		}
		reader.takeEnd("logger");
		return ldef;
	}

	private void doAddHandlers(Logger l, LoggerDef ldef) {
		if (ldef.handlerDefs == null) // No handlers configured for this logger
			return;
		// Handlers are created once per definition and reused on every later attach. Entries that
		// failed to load stay null and are skipped.
		if (ldef.handlers == null) // First creation ever...
		{
			// Instantiate the handlers once only and reuse them afterwards.
			ldef.handlers = new Handler[ldef.handlerDefs.size()];
			for (int i = 0; i < ldef.handlers.length; i++) {
				HandlerDef hdef = ldef.handlerDefs.get(i);
				ldef.handlers[i] = initializeHandler(hdef);
			}
		}
		for (int i = 0; i < ldef.handlers.length; i++)
			if (ldef.handlers[i] != null)
				l.addHandler(ldef.handlers[i]);
		l.setUseParentHandlers(ldef.useParentHandlers);
	}

	private Handler initializeHandler(HandlerDef hdef) {
		// Must be set before the class is instantiated so the handler's constructor sees its
		// properties; the finally block always clears it.
		handlerProps = hdef.props; // lets the handler read its properties
									// through getProperty()
		try {
			Class cls;
			try {
				// The system class loader is tried first, then the thread's context class loader.
				cls = ClassLoader.getSystemClassLoader().loadClass(hdef.name);
			} catch (ClassNotFoundException x) {
				cls = Thread.currentThread().getContextClassLoader()
						.loadClass(hdef.name);
			}
			Handler handler = (Handler) cls.newInstance();
			try {
				// A bad level is only reported; the handler is still returned.
				String lev = hdef.props.getProperty(hdef.name + ".level");
				if (lev != null)
					handler.setLevel(Level.parse(lev));
			} catch (Exception ex) {
				System.err.println("Can't set level for " + hdef.name);
			}
			return handler;
		} catch (Exception ex) {
			System.err.println("Can't load log handlers \"" + hdef.name + "\"");
			System.err.println("" + ex);
			ex.printStackTrace();
			return null;
		} finally {
			this.handlerProps = null; // Do not leave this dangling around
		}
	}

	/*
	 * Replaces the first %h in a FileHandler pattern with the domain home, or
	 * with the server home if no domain home is set.
	 */
	private void fixup(HandlerDef hdef) {
		if (hdef.name.equals("java.util.logging.FileHandler")) {
			String pattern = hdef.props.getProperty(PATTERN_KEY);
			// A blank domain home falls back to the server home.
			String home = System.getProperty(DOMAIN_HOME_KEY);
			if (home == null || home.trim().length() == 0)
				home = System.getProperty(HOME_KEY);
			if (pattern != null && home != null) {
				// Only the first %h or %H is replaced, and "%%" is consumed as a pair. For
				// example, "%h/logs/a.log" with home "/d" gives "/d/logs/a.log".
				for (int i = 0; i < pattern.length();) {
					char c = pattern.charAt(i++);
					if (c == '%') {
						c = (i < pattern.length() ? Character.toLowerCase(pattern
								.charAt(i++))
								: (char) 0);
						if (c == 'h') {
							pattern = pattern.substring(0, i - 2) + home
									+ pattern.substring(i);
							hdef.props.setProperty(PATTERN_KEY, pattern);
							break;
						}
					}
				}
			}
		}
	}

	public void start() {
		checkAccess();
		if (pushThread.getState() == Thread.State.TERMINATED) {
			PushThread t = new PushThread();
			t.setPriority(Thread.MIN_PRIORITY);
			pushThread = t;
		}
		pushThread.startup();
	}

	public void stop() {
		checkAccess();
		// Queued messages are discarded by shutdown(). The join waits for the thread to exit
		// before the handlers are closed.
		pushThread.shutdown();
		try {
			pushThread.join();
		} catch (InterruptedException ix) {
		}
		doReset();
	}

	/*
	 * Publishes the given LogRecord to the specified Handlers[]. SEVERE and
	 * higher records are pushed immediately; others go through the push
	 * queue, which may silently drop the message when it is full.
	 */
	void publish(LogRecord record, Handler[] targets) {
		com.fensalor.logging.LogRecord rec;
		rec = new com.fensalor.logging.LogRecord(record);
		// The current request's remote address is attached; any error reading it is ignored.
		// web.http is reached by name: it is built on this package, so it cannot be needed to
		// compile it.
		Object request = currentRequest();
		if (request != null)
			try {
				String remoteAddr = (String) getRemoteAddr.invoke(request);
				if (remoteAddr != null)
					rec.setRemoteAddr(remoteAddr);
			} catch (Exception e1) {
			}

		// SEVERE and higher are published on the caller's thread, so they are never dropped. Lower
		// levels are discarded while the push thread is not started.
		if (rec.getLevel().intValue() >= Level.SEVERE.intValue())
			push(rec, targets);
		else
			pushThread.enqueue(new LogMessage(rec, targets));
	}

	private static volatile boolean webLooked = false;
	private static volatile Method getCurrentRequest, getRemoteAddr;

	private static Object currentRequest() {
		try {
			if (!webLooked) {
				webLooked = true;
				ClassLoader cl = ServerLogManager.class.getClassLoader();
				getRemoteAddr = Class.forName("com.fensalor.web.http.HttpProtocol", false, cl)
						.getMethod("getRemoteAddr");
				getCurrentRequest = Class.forName("com.fensalor.web.http.Connection", false, cl)
						.getMethod("getCurrentRequest");
			}
			return (getCurrentRequest == null) ? null : getCurrentRequest.invoke(null);
		} catch (Throwable t) {
			return null;
		}
	}

	void push(LogRecord record, Handler[] targets) {
		for (int i = 0; i < targets.length; i++) {
			targets[i].publish(record);
		}
	}

	public void flush() {
		pushThread.flush();
		for (Handler handler : globalHandlers)
			handler.flush();
	}

	/**
	 * Logger that hands its records to the manager for publishing.
	 */
	private class LazyLogger extends Logger {
		private LazyLogger(String name, String resourceBundleName) {
			super(name, resourceBundleName);
		}

		/**
		 * Checks level and filter, then publishes the record to the handlers
		 * of this logger and its parents, and to the global handlers.
		 */
		public void log(LogRecord record) {
			if (!isLoggable(record.getLevel()))
				return;
			Filter theFilter = getFilter();
			if (theFilter != null && !theFilter.isLoggable(record))
				return;

			// Walks up the parents and stops after the first logger that does not use parent
			// handlers.
			for (Logger logger = this; logger != null; logger = logger
					.getParent()) {
				Handler targets[] = logger.getHandlers();
				if (targets != null && targets.length > 0)
					publish(record, targets);
				if (!logger.getUseParentHandlers())
					break;
			}
			// Always publish to the global handlers as well.
			publish(record, getGlobalHandlersNoCheck());
		}
	}

	/*
	 * An asynchronous push queue used for normal (non-SEVERE) messages.
	 */
	private class PushThread extends Thread {
		private BlockingQueue<LogMessage> queue = Utils
				.newBlockingQueue(MAX_QUEUE_SIZE);
		private volatile boolean started = false;

		PushThread() {
			super("LogManager");
		}

		void startup() {
			// Set before start() so that dequeue() does not return null right away.
			started = true;
			if (!this.isAlive())
				start();
		}

		void shutdown() {
			started = false;
			queue.clear();
			// The woken take() sees started false, and dequeue() returns null, ending run().
			this.interrupt(); // wakes up a blocked take()
		}

		boolean isStarted() {
			return started;
		}

		void enqueue(LogMessage lmsg) {
			if (started)
				try {
					// put() makes the caller wait for space. offer() drops the message once 1024
					// are queued.
					if (VMOptions.blockingQueue()) {
						queue.put(lmsg);
					} else {
						queue.offer(lmsg);
					}
				} catch (InterruptedException ex) {
					// Restores the interrupt flag for the caller.
					Thread.currentThread().interrupt();
				}
		}

		LogMessage dequeue() {
			// Interrupts while started are ignored and take() is retried.
			while (started) {
				try {
					return queue.take();
				} catch (InterruptedException ix) {
				}
			}
			return null;
		}

		void flush() {
			// Polls every 10 ms until the queue is empty; a message already taken but still being
			// pushed is not waited for.
			while (queue.size() > 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ix) {
				}
			}
		}

		public void run() {
			for (;;) {
				try {
					LogMessage lmsg = dequeue();
					if (lmsg == null)
						return;
					push(lmsg.record, lmsg.targets);
				} catch (Throwable t) {
				}
			}
		}
	}

	private static class LogMessage {
		public LogRecord record;
		public Handler[] targets;

		public LogMessage(LogRecord record, Handler[] targets) {
			this.record = record;
			this.targets = targets;
		}
	}

	// Structures built from the configuration
	private static class LoggerDef {
		public String name;
		public String level;
		public List<HandlerDef> handlerDefs;
		public Handler[] handlers;
		public boolean useParentHandlers;
	}

	private static class HandlerDef {
		public String name;
		public Properties props;
	}

	private static class Resolver implements EntityResolver {
		public InputSource resolveEntity(String publicId, String systemId)
				throws SAXException {
			// Only the logging DTD is resolved, from the embedded text; any other system
			// identifier fails the parse.
			if (systemId.equals(LOGGING_DTD_URI)) {
				InputSource in = new InputSource(
						new StringReader(LOGGING_DTD));
				in.setSystemId(LOGGING_DTD_URI);
				return in;
			} else
				throw new SAXException("Invalid system identifier: " + systemId);
		}
	}
}
