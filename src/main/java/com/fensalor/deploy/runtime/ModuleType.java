/*
 * Maps each J2EE module kind to an index from 0 to 4, which selects its name, archive extension,
 * standard descriptor path and server config path from parallel arrays. It also sorts a file or
 * directory into one of those kinds. Classification first looks for a standard descriptor in table
 * order. If none is found, getExactModuleType fails, while getModuleType falls back to the
 * file-name suffix, a manifest Main-Class, EJB probing, a WEB-INF entry and finally EAR. The five
 * constants are the shared instances, and readResolve maps deserialized copies back to them.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.StringManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * J2EE模块类型。
 */
public class ModuleType implements Serializable {
	public static final ModuleType EAR = new ModuleType(0);
	public static final ModuleType EJB = new ModuleType(1);
	public static final ModuleType CAR = new ModuleType(2);
	public static final ModuleType RAR = new ModuleType(3);
	public static final ModuleType WAR = new ModuleType(4);

	/**
	 * Parallel tables indexed by value: every table must keep the order EAR, EJB, CAR, RAR, WAR so
	 * that index i matches the constant built with i.
	 */
	private static final String[] stringTable = { "ear", "ejb", "car", "rar", "war" };
	private static final ModuleType[] enumValueTable = { EAR, EJB, CAR, RAR, WAR };

	/**
	 * EJB and CAR both use .jar, so the extension alone cannot tell them apart.
	 */
	private static final String[] moduleExtension = { ".ear", ".jar", ".jar", ".rar", ".war" };
	/**
	 * Probed in this order, so an archive holding both application.xml and web.xml is reported as
	 * EAR, the first match.
	 */
	private static final String[] moduleDescriptor = {
		"META-INF/application.xml",
		"META-INF/ejb-jar.xml",
		"META-INF/application-client.xml",
		"META-INF/ra.xml",
		"WEB-INF/web.xml"
	};

	private static final String[] moduleConfig = {
		"META-INF/fensalor-application.xml",
		"META-INF/fensalor-ejb-jar.xml",
		"META-INF/fensalor-client.xml",
		"META-INF/fensalor-ra.xml",
		"WEB-INF/fensalor-web.xml"
	};

	private static StringManager stringManager = StringManager.getManager();

	private int value;

	/**
	 * Value must be 0 to 4, or every table lookup throws ArrayIndexOutOfBoundsException.
	 */
	protected ModuleType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * 返回模块文件扩展名。
	 */
	public String getModuleExtension() {
		return moduleExtension[value];
	}

	/**
	 * 返回模块描述文件。
	 */
	public String getModuleDescriptor() {
		return moduleDescriptor[value];
	}

	/**
	 * 返回模块配置文件。
	 */
	public String getModuleConfig() {
		return moduleConfig[value];
	}

	/**
	 * 返回指定value模块类型。
	 */
	public static ModuleType getModuleType(int value) {
		// An int outside 0 to 4 throws ArrayIndexOutOfBoundsException rather than returning null.
		return enumValueTable[value];
	}

	/**
	 * 返回指定文件的模块类型。
	 *
	 * @throws InvalidModuleException 如果不是有效的J2EE模块文件。
	 */
	public static ModuleType getExactModuleType(File file)
		throws InvalidModuleException
	{
		if (!file.exists())
			throw new InvalidModuleException(stringManager.get("MODULE_FILE_NOT_FOUND", file));

		// Unlike getModuleType, no suffix or content guessing is done, so a file with no standard
		// descriptor is rejected.
		ModuleType type = getModuleTypeByDeploymentDescriptor(file);
		if (type != null) return type;
		throw new InvalidModuleException(stringManager.get("MODULE_DD_NOT_FOUND", file));
	}

	/**
	 * 返回指定文件的模块类型。
	 */
	public static ModuleType getModuleType(File file) throws InvalidModuleException {
		if (!file.exists())
			throw new InvalidModuleException(stringManager.get("MODULE_FILE_NOT_FOUND", file));

		ModuleType type = getModuleTypeByDeploymentDescriptor(file);
		if (type != null) return type;

		// 如果没有部署描述文件, 根据文件名后缀判断文件类型。
		String filename = file.getName().toLowerCase();
		// The name was lower-cased, so these checks ignore case; for example, App.WAR returns WAR.
		if (filename.endsWith(".ear"))
			return EAR;
		else if (filename.endsWith(".war"))
			return WAR;
		else if (filename.endsWith(".rar"))
			return RAR;
		else if (file.isFile() || filename.endsWith(".jar")) {
			if (maybeApplicationClientModule(file))
				return CAR;
			else if (EJBModule.maybeEjbModule(file))
				return EJB;
		}

		// Also reached by a jar that is neither a client nor an EJB module, and by directories; a
		// WEB-INF entry makes it WAR.
		if (maybeWebModule(file))
			return WAR;

		// 既不是包含ejb-jar.xml的jar文件, 也不是包含web.xml的war文件, 就认为是ear文件。
		return EAR;
	}

	/**
	 * 根据部署描述文件确定文件类型。
	 *
	 * @return null if the deployment descriptor does not exist.
	 */
	private static ModuleType getModuleTypeByDeploymentDescriptor(File file) throws InvalidModuleException {
		// Each slash-separated descriptor name is turned into a platform path under the directory.
		if (file.isDirectory()) {
			for (int i = 0; i < moduleDescriptor.length; i++) {
				String descriptor = moduleDescriptor[i];
				File dd = new File(file, descriptor.replace('/', File.separatorChar));
				if (dd.exists())
					return enumValueTable[i];
			}
		} else {
			// Any non-directory is opened as a jar; an unreadable or non-zip file becomes
			// InvalidModuleException with the IOException as cause.
			try {
				JarFile jf = new JarFile(file);
				for (int i = 0; i < moduleDescriptor.length; i++) {
					if (jf.getEntry(moduleDescriptor[i]) != null) {
						jf.close();
						return enumValueTable[i];
					}
				}
				jf.close();
			} catch (IOException ex) {
				throw new InvalidModuleException(stringManager.get("INVALID_MODULE_FILE", file), ex);
			}
		}

		return null;
	}

	/**
	 * Returns true only when META-INF/MANIFEST.MF declares Main-Class. Read failures, such as a
	 * directory with no manifest file, are swallowed and leave the manifest empty, which gives
	 * false.
	 */
	private static boolean maybeApplicationClientModule(File file) {
		Manifest manifest = new Manifest();
		try {
			if (file.isDirectory()) {
				String manifestPath = "META-INF/MANIFEST.MF".replace('/', File.separatorChar);
				File manifestFile = new File(file, manifestPath);
				FileInputStream in = new FileInputStream(manifestFile);
				try {
					manifest.read(in);
				} finally {
					in.close();
				}
			} else {
				JarFile jf = new JarFile(file);
				try {
					JarEntry je = jf.getJarEntry("META-INF/MANIFEST.MF");
					if (je != null) manifest.read(jf.getInputStream(je));
				} finally {
					jf.close();
				}
			}
		} catch (IOException ex) {}

		Attributes attrs = manifest.getMainAttributes();
		if (attrs != null && attrs.get(Attributes.Name.MAIN_CLASS) != null)
			return true;

		return false;
	}

	/**
	 * A directory needs a WEB-INF subdirectory, while an archive needs an entry named exactly
	 * WEB-INF; failing to open the archive yields false.
	 */
	private static boolean maybeWebModule(File file) {
		if (file.isDirectory()) {
			File webinf = new File(file, "WEB-INF");
			return webinf.exists() && webinf.isDirectory();
		}

		boolean isWarFile = false;
		try {
			JarFile jf = new JarFile(file);
			isWarFile = jf.getEntry("WEB-INF") != null;
			jf.close();
		} catch (IOException ex) {}
		return isWarFile;
	}

	public String toString() {
		return stringTable[value];
	}

	/**
	 * Converts object to canonical form during deserialization.
	 */
	public Object readResolve() {
		// Returns the shared constant for the stream's value, so identity tests such as type ==
		// WAR still hold after deserialization.
		return enumValueTable[value];
	}
}
