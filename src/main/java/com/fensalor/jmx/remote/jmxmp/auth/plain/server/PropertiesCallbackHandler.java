/*
 * Loads a properties file mapping user names to plaintext passwords and answers SASL name and
 * password callbacks by filling in the password stored for the requested user. The file path comes
 * from the system property named in SaslServerSecurityProvider; without it, a classpath resource
 * is read instead. Loading happens once in the constructor, so later edits to the file are not
 * seen.
 */
package com.fensalor.jmx.remote.jmxmp.auth.plain.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public final class PropertiesCallbackHandler implements CallbackHandler {
	private Properties properties;
	
	/**
	* 根据系统属性 com.fensalor.jmx.remote.jmxmp.auth.plain.psw.properties 读取密码文件，按用户名得到密码。
	* 未设置该属性时，读取类路径中的 /jmxmp.password.properties。
	* 该实现类比较死板，提供大家参考而已，没有加密功能，也不支持用户管理功能。
	* 密码是明文，要防止第三方读到。
	*/
	public PropertiesCallbackHandler() throws IOException {
		String filePath = System.getProperty(SaslServerSecurityProvider.PASSWORD_PROPERTIES_FILE);
		// A set property whose file is missing or unreadable makes the constructor throw instead
		// of falling back to the classpath resource.
		if (filePath != null) {
			properties = new Properties();
			FileInputStream in = null;
			try {
				in = new FileInputStream(filePath);
				properties.load(in);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		// properties is still null here only when the system property was unset.
		if (properties == null) {
			//未指定文件时，回退到类路径中的默认资源
			InputStream in = PropertiesCallbackHandler.class
					.getResourceAsStream("/jmxmp.password.properties");
			if (in == null) {
				throw new IOException("can NOT find default resource jmxmp.password.properties");
			} else {
				properties = new Properties();
				try {
					properties.load(in);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception ex) {
						}
					}
				}
			}
		}
	}

	/**
	 * handle the username and password callback.
	 */
	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		NameCallback username = null;
		PasswordCallback password = null;
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				username = (NameCallback) callbacks[i];
			} else if (callbacks[i] instanceof PasswordCallback) {
				password = (PasswordCallback) callbacks[i];
			} else {
				// Any callback other than name or password aborts the whole call, even if the name
				// and password callbacks were also supplied.
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
		// Nothing is set when either callback is absent or the user is unknown, so the password
		// callback stays empty.
		if(username != null && password != null){
			// Lookup uses getDefaultName, not getName, so the caller must pass the user name as
			// the callback's default name.
			String psw = properties.getProperty(username.getDefaultName());
			if(psw != null){
				char[] chars = psw.toCharArray();
				password.setPassword(chars);
				// PasswordCallback stores its own copy of the array, so wiping this local copy
				// does not clear the password just set.
				for(int i=0;i<chars.length;i++){
					chars[i] = 0;
				}
			}
		}		
	}
}
