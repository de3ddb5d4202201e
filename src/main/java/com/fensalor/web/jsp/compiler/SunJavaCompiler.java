/*
 * Compiles Java sources by calling compile(String[], PrintWriter) on the javac main class through
 * reflection, looked up once when the class is initialised. If that class cannot be loaded,
 * findJavaCompiler tries to add tools.jar from the lib directory beside java.home to the system
 * class loader and looks again. Diagnostics go to the caller's stream and are matched as
 * file:line: message.
 */
package com.fensalor.web.jsp.compiler;

import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Use SUN java compiler.
 */
public class SunJavaCompiler extends JavaCompiler {
	private static final String JAVAC_ERROR_REGEXP = "([^:]*):([0-9]*): (.*)$";

	private static final String JAVAC_MAIN_CLASS = "com.sun.tools.javac.Main";

	/**
	 * Null when no compiler was found; compile then throws.
	 */
	private static Method compiler = findJavaCompiler();

	public SunJavaCompiler(String[] args) {
		super(args);
		setErrorMatcher(new REErrorMatcher(JAVAC_ERROR_REGEXP));
	}

	/**
	 * Synchronized, so calls on one instance never overlap.
	 */
	@Override
	public synchronized boolean compile(Map<String, String> options,
			OutputStream out) throws IOException {
		if (compiler == null)
			throw new RuntimeException("No java compiler available.");

		String[] args = getArguments(options, true);

		PrintWriter pw = new PrintWriter(out);
		try {
			// A result of 0 means success; any throwable from the reflective call is printed into
			// the output and reported as failure.
			int result = ((Integer) compiler.invoke(null, args, pw)).intValue();
			pw.flush();
			return result == 0;
		} catch (Throwable x) {
			x.printStackTrace(pw);
			pw.flush();
			return false;
		}
	}

	private static Method findJavaCompiler() {
		Class target = null;

		try {
			target = Class.forName(JAVAC_MAIN_CLASS);
		} catch (ClassNotFoundException ex) {
		}

		if (target == null) {
			AccessController.doPrivileged(new PrivilegedAction() {
				@Override
				public Object run() {
					File javaHome = new File(System.getProperty("java.home"));
					File libdir = new File(javaHome.getParent(), "lib");
					File toolsJar = new File(libdir, "tools.jar");

					if (toolsJar.exists()) {
						try {
							// If the cast or the reflective call fails, the error is ignored, and
							// the second lookup below then finds nothing.
							URLClassLoader loader = (URLClassLoader) ClassLoader
									.getSystemClassLoader();
							Method addURL = URLClassLoader.class
									.getDeclaredMethod("addURL", URL.class);
							addURL.setAccessible(true);
							addURL.invoke(loader,
									FileUtil.getFileURL(toolsJar));
						} catch (Throwable e) {
						}
					}
					return null;
				}
			});

			try {
				target = Class.forName(JAVAC_MAIN_CLASS);
			} catch (ClassNotFoundException ex) {
			}
		}

		if (target == null)
			return null;

		try {
			return target.getMethod("compile", new Class[] { String[].class,
					PrintWriter.class });
		} catch (Throwable e) {
			return null;
		}
	}
}
