/*
 * Loads a list of startup listener definitions from XML and brings each one up. readConfigure
 * turns a server-lifecycle-listeners document into ListenerDef entries, each a class name plus
 * name/value attributes. It reads the config file when that file exists and the URL otherwise.
 * start then instantiates each class in order. ServerLifeCycleListener instances are kept, given
 * their attributes and sent afterStartup, while any other class has its static main(String[])
 * invoked. shutdown sends beforeShutdown to the kept listeners and drops the config source and
 * class loader.
 */
package com.fensalor.server;

import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.xml.sax.InputSource;

public class ServerLifeCycleManager {
	/**
	 * Filled by readConfigure in document order and never cleared, so each further read appends to
	 * the entries already held.
	 */
	private List<ListenerDef> defs = Utils.newList(); 
	/**
	 * A listener is added before its callbacks run, so one whose addAttributes or afterStartup
	 * throws still gets beforeShutdown.
	 */
	private List<ServerLifeCycleListener> listeners = Utils.newList();
	private List normalClass = Utils.newList();
	private ManagerThread managerThread;
	private static Logger log = Logger.getLogger("LifeCycleManager");
	
	private File file;
	private URL input;
	private ClassLoader loader;
	
	public ServerLifeCycleManager() {
		// With this constructor input and loader stay null, so a missing file means nothing is
		// read and classes load through Class.forName.
		file = Config.getFile("config/serverlifecycle.xml");
	}
	
	public ServerLifeCycleManager(URL input, ClassLoader loader) {
		this.input = input;
		this.loader = loader;
	}
	
	/**
	 * Leaves defs unchanged when neither source is available; a ScanException is rethrown as an
	 * IOException carrying only its text, and an opened stream is closed on every path.
	 */
	public void readConfigure() throws IOException {
		InputStream in = null;
		if (file != null && file.exists()) {
			in = new FileInputStream(file);
		} else if (input != null) {
			in = input.openStream();
		}
		
		if (in != null) {
			try {
			    XmlReader xr = XmlReader.open(new InputSource(in));
			    xr.takeStart("server-lifecycle-listeners");
			    while (xr.atStart("listener")) {
			    	xr.takeStart();
			    	ListenerDef def = new ListenerDef();
			    	def.className = xr.takeAttribute("class");
			    	while (xr.atStart("attribute")) {
			    		xr.takeStart();
			    		String key = xr.takeAttribute("name");
			    		String value = xr.takeAttribute("value");
			    		// Properties.put keeps the last value when an attribute name repeats
			    		// within one listener.
			    		def.props.put(key, value);
			    		xr.takeEnd();
			    	}
			    	defs.add(def);
			    	xr.takeEnd();
			    }
			    xr.takeEnd("server-lifecycle-listeners");
			} catch (ScanException e) {
				throw new IOException("Error loading server lifecycle configuration" + e);
			} finally {
				in.close();
			}
		}
	}
	
	public void start() {
		try {
			readConfigure();
		} catch (IOException ie) {
			log.error("ServerLifeCycleManager start failed.", ie);
			return;
		}
		managerThread = new ManagerThread();
		// run is called directly, so the classes are loaded on the caller's thread and start
		// returns only after every entry has been handled.
		managerThread.run();
	}
	
	public void shutdown() {
		for (ServerLifeCycleListener listener : listeners) {
			try {
				listener.beforeShutdown();
			} catch (Throwable t) {
				log.error(listener.getClass().getName() + " has some errors happened. " + t);
			}
		}
		/*clean up all field*/
		file = null;
		input = null;
		loader = null;
	}
	
	private class ManagerThread extends Thread {
		public void run() {
			Object obj;
			for (ListenerDef def : defs) {
				try {
					if (loader != null) {
						// A failure to load or instantiate, including a class without an
						// accessible no-arg constructor, is logged and only that entry is skipped.
						obj = loader.loadClass(def.className).newInstance();
					} else {
						obj = Class.forName(def.className).newInstance();
					}
				} catch (Throwable t) {
					log.error(def.className + " initialize failed. " + t);
					continue;
				}
				if (obj instanceof ServerLifeCycleListener) {
					try {
						ServerLifeCycleListener listener = (ServerLifeCycleListener)obj;
						listeners.add(listener);
						listener.addAttributes(def.props);
						listener.afterStartup();
					} catch (Throwable t) {
						log.error(def.className + " has some errors happened. " + t);
						continue;
					}
				} else {
					//Load service as normal class
					String name = "main";
					try {
						Method meth = obj.getClass().getMethod(name, new Class[]{String[].class});
						// The null target works only for a static main; its arguments are the
						// attribute values in hash table order, not document order, and the
						// attribute names are dropped.
						meth.invoke(null, new Object[] {def.props.values().toArray(new String[0])});
					} catch (Exception e) {
						log.error(e.getMessage());
					}
				}
			}//for
		}
	}
	
	private static class ListenerDef {
		public String className;
		public Properties props = new Properties();
	}

}
