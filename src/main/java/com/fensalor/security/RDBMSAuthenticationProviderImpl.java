package com.fensalor.security;

import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthenticationProvider;
import com.fensalor.security.realm.Encoder;
import com.fensalor.security.realm.InitialException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * In order to obtain an account object from the relational database.
 */
public class RDBMSAuthenticationProviderImpl 
	extends RDBMSProvider implements AuthenticationProvider {
	
	private String queryUserSQL;
	private String passwordField;
	private boolean needEncode;
	private Encoder encoder;

	/**
	 * Authenticates the provided user principal name.
	 * 
	 * @param name Object Principal
	 * @param password Object Password to identify the object to authenticate.
	 * @return boolean true if authentication is successful and false otherwise.
	 */
	public boolean authenticate(Object name, Object password) {
		String username = (String) name;
		// Object转换为PasswordCredential对象.
		String password1 = new String(((PasswordCredential) password)
				.getPassword());
		// 判断是否要进行监用户密码加密存储.
		if (needEncode) {
			try {
				password1 = encode(password1);
			} catch (InitialException e) {
				e.printStackTrace();
				return false;
			}
		}
		String password2 = queryPassword(username);
		return password1.equals(password2);
	}

/**
 * 查询加密后的用户密码
 * @param username 用户名
 * @return 加密后的用户密码，如果没有查到则返回null
 */
	private String queryPassword(String username) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 根据配置的数据源名称从应用服务器内置的JDBC池中获取连接.
			conn = ds.getConnection();
			// 结果集Statement的对象.
			pstmt = conn.prepareStatement(queryUserSQL);
			pstmt.setString(1, username);
			rs = pstmt.executeQuery();

			if (!rs.next()) {
				return null;
			}
			return rs.getString(passwordField);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeResources(conn, pstmt, rs);
		}
	}

	/**
	 * 如果需要加密，则进行密码加密.
	 * 
	 * @param password
	 *            需要加密的密码.
	 * @return 加密后的密码.
	 */
	private String encode(String password) throws InitialException {
		return encoder.encode(password);
	}

	/**
	 * Digest Authentication not supported.
	 */
	public boolean authenticate(Object name, Object hash, byte[] challenge) {
		return false;
	}

	/**
	 * Find a user object by a username.
	 * 
	 * @param name
	 *            Object User name
	 * @return User object corresponding to this name, null otherwise.
	 */
	public Object findUser(String name) {
		String username = name;
		String password = queryPassword(username);
		if(password == null) {
			log.warning("Password is not allowed null. [USER: " + name + "]");
			return null;
		} else {
			return new User(name, new Password(password));
		}
	}

	/**
	 * 初始化方法.
	 * 
	 * @param realmConfig
	 *            该区域配置文件.
	 * @throws InitialException
	 */
	public void init(RealmConfig realmConfig) throws InitialException {
		// 调用父类进行初始化.
		super.init(realmConfig);

		/*
		 * 获取RDBMS Provider 配置.
		 */
		// 获取配置中的密码存储字段名称.
		passwordField = realmConfig.getProviderProperty("passwordField");
		needEncode = Boolean.parseBoolean(realmConfig
				.getProviderProperty("needEncode"));
		// 获取用户密码加密用的加密模块.
		if (needEncode) {
			String encodeClazName = realmConfig
					.getProviderProperty("encoder-class-name");
			try {
				Class<?> cls = Class.forName(encodeClazName);
				encoder = (Encoder) cls.newInstance();
			} catch (Exception e) {
				throw new InitialException(e);
			}
		}
		queryUserSQL = nomalizeQueryString();
	}

	protected final String nomalizeQueryString() {
		StringBuffer sb = new StringBuffer("SELECT ");
		sb.append(normalizeIdentifier(passwordField));
		sb.append(" FROM ");
		sb.append(normalizeIdentifier(userTableName));
		sb.append(" WHERE ");
		sb.append(normalizeIdentifier(usernameField));
		sb.append("=?");
		return sb.toString();
	}
}
