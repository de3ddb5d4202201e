/*
 * Gives the database providers their shared setup and helpers. init looks up a DataSource by JNDI
 * name, reads identifier quoting and case rules from the database metadata, and then reads the
 * user table and field names. Subclasses call init before building queries, and they pass each
 * table or column name through normalizeIdentifier. closeResources releases the JDBC objects of
 * each query.
 */
package com.fensalor.security;

import com.fensalor.logging.Logger;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.InitialException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * 抽象基类提供关系数据库访问实现
 * @see RDBMSAuthenticationProviderImpl
 * @see RDBMSAuthorizationProviderImpl
 */
abstract class RDBMSProvider{
	/** 数据源对象*/
	protected DataSource ds;
	/** 用户名字段名*/
	protected String usernameField;
	/** 数据库用于引用标识符的字符串*/
	protected String quoteString = " ";
	/** 用户表名*/
	protected String userTableName;
	/** 用户表名ID字段名*/
	protected String userIdField;
	/** 数据库是否以大写或小写存储标识符*/
	protected boolean upperCaseIdentifiers, lowerCaseIdentifiers;
	/** 给定的安全域名*/
	protected String realmName;
	/** log对象*/
	protected Logger log = Logger.getLogger("security");

	/**
	 * 初始化设置连接参数
	 * @param config  安全域配置对象
	 */
	protected void init(RealmConfig config) throws InitialException{
		this.realmName = config.getRealmName();
		String jndiName = config.getProviderProperty("datasource-jndi-name");
		InitialContext ctx;
		try {
			ctx = new InitialContext();
			// A failed lookup becomes an InitialException, so a bad JNDI name stops setup before
			// any database access.
			ds = (DataSource) ctx.lookup(jndiName);
		} catch (NamingException e2) {
			throw new InitialException(e2);
		}		
		Connection connection = null;
		try {
			connection = ds.getConnection();
			DatabaseMetaData metaData = connection.getMetaData();
			this.quoteString = metaData.getIdentifierQuoteString();
			// A blank quote string is replaced by a space, which the trim in normalizeIdentifier
			// then removes, leaving names unquoted.
			if ((this.quoteString == null) || (this.quoteString.length() == 0))
                this.quoteString = " ";
			// With mixed-case storage both flags stay false, so names are used exactly as
			// configured.
			if (!metaData.storesMixedCaseIdentifiers()) {//数据库不按大小写混合存储标识符时，记录其存储方式
                this.upperCaseIdentifiers = metaData.storesUpperCaseIdentifiers();//标识符是否以大写存储
                this.lowerCaseIdentifiers = metaData.storesLowerCaseIdentifiers();//标识符是否以小写存储
            }
		} catch (SQLException e1) {
			throw new InitialException(e1);
		}finally{
			// This connection serves only the metadata read and is closed even when that read
			// fails.
			closeResources(connection,null,null);
		}
		this.usernameField = config.getProviderProperty("usernameField");
		this.userIdField = config.getProviderProperty("userIdField");
		this.userTableName = config.getProviderProperty("user-table-name");
	}

	/**
	 * 正常化的数据库查询字符串
	 * @return 规格化的数据库查询字符串
	 */
	protected abstract String nomalizeQueryString();

	/**
	 * 关闭数据库所有连接
	 * @param conn 要关闭的数据连接
	 * @param preparedstatement 要关闭的Statement
	 * @param resultset 要关闭的结果集
	 */
	protected void closeResources(Connection conn,Statement preparedstatement,ResultSet resultset){
		// Closes in the order result set, statement, connection, and swallows each failure so the
		// later closes still run.
		if (resultset != null) {
			try {
				resultset.close();
			} catch (Exception e) {
				// 忽略关闭异常
			}
		}
		if (preparedstatement != null) {
			try {
				preparedstatement.close();
			} catch (Exception e) {
				// 忽略关闭异常
			}
		}
		if (conn != null){
			try {
				conn.close();
			} catch (Exception e) {
				// 忽略关闭异常
			}
		}
	}

	/**
	 * 规范化标识符的表名和表栏
	 *@param identifier 标识符是表名和表栏
	 *@return 正常化的标识符的表名和表栏
	 */
	protected String normalizeIdentifier(String identifier){
		// The upper-case flag wins when both flags are set. For example, with upper case and quote
		// `"`, userId becomes `"USERID"`.
		if(upperCaseIdentifiers)
			identifier = identifier.toUpperCase();
		else if(this.lowerCaseIdentifiers)
			identifier = identifier.toLowerCase();
		return (this.quoteString+identifier + this.quoteString).trim();
	}

	/**
	 * Nothing is held between calls, since each connection is closed where it is opened.
	 */
	public void destroy() {
	}
	
}
