package com.fensalor.security;

import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthorizationProvider;
import com.fensalor.security.realm.InitialException;
import com.fensalor.util.Utils;

import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

/** 
 * 使用数据库实现的授权提供者。<p>
 * <table border="1">
 * <tr><th>元素名</th><th>含义</th><th>来源</th><th>默认值</th></tr>
 * <tr><td>query-by-username-sql</td><td>通过用户名查找组名的查询语句</td><td>可选</td><td></td></tr>
 * <tr><td>query-by-groupname-sql</td><td>通过组名查找用户名的查询语句</td><td>可选</td><td></td></tr>
 * <tr><td>group-table-name</td><td>组表名</td><td>可选</td><td></td></tr>
 * <tr><td>groupNameField</td><td>指定组表中组名的字段名</td><td>可选（当使用query-by-username-sql时可选）</td><td></td></tr>
 * <tr><td>groupIdField</td><td>指定组表中组id的字段名</td><td>可选（当使用query-by-username-sql时可选）</td><td></td></tr>
 * <tr><td>join-table-name</td><td>连接表名</td><td>可选</td><td></td></tr>
 * <tr><td>groupJoinIdField</td><td>连接表中指定组id的字段名</td><td>可选（当使用query-by-username-sql时可选）</td><td></td></tr>
 * <tr><td>userJoinIdField</td><td>连接表中指定用户名id的字段名</td><td>可选（当使用query-by-username-sql时可选）</td><td></td></tr>
 * </table>
 * @see PrincipalImpl
 * @see RDBMSAuthorizationProviderImpl
 */
public class RDBMSAuthorizationProviderImpl extends RDBMSProvider implements AuthorizationProvider {
	/** 数据库查询语句 */
	private String querySQL; //数据库查询语句
	/** 组表名 */
	private String groupTableName; 
	/** 组Id字段名 */
	private String groupIdField;
	/** 组名字段名 */
	private String groupNameField;
	/** 连接表名 */
	private String joinTableName; 
	/** 连接表中组id字段名 */
	private String groupJoinIdField; 
	/** 连接表中用户id字段名 */
	private String userJoinIdField;
	/** 通过组名查询数据库查询语句 */
	private String queryMembersSQL; 
	
	/**
	 * 通过组名查询此组
	 * @param groupName  组名
	 * @return 返回查询的组
	 */
	public Group getGroup(String groupName) {
		// A new group object bound to this provider is built on every call, and nothing is cached.
		// Its membership is read from the database each time it is asked.
		return new RDBMSGroupImpl(groupName, this);
	}
	
	/**
	 * 初始化设置连接参数
	 * @param config  安全域配置对象
	 */
	public void init(RealmConfig config) throws InitialException{
		// The parent init must run first. It sets the quote string, the case flags and the user
		// table and field names that nomalizeQueryString reads.
		super.init(config);
		String tmp = config.getProviderProperty("query-by-username-sql");
		String tmp1 = config.getProviderProperty("query-by-groupname-sql");
		// When query-by-username-sql is absent or blank, the query is built from table and field
		// names. On this path query-by-groupname-sql is not read, and the built query serves as
		// queryMembersSQL too.
		if(tmp ==null || tmp.trim().length()==0){
			this.groupTableName = config.getProviderProperty("group-table-name");
			this.groupNameField = config.getProviderProperty("groupNameField");
			this.groupIdField = config.getProviderProperty("groupIdField");
			this.joinTableName = config.getProviderProperty("join-table-name");
			this.groupJoinIdField = config.getProviderProperty("groupJoinIdField");
			this.userJoinIdField = config.getProviderProperty("userJoinIdField");
			// This must come after the field assignments above, because the builder reads them.
			this.querySQL = this.nomalizeQueryString();
			// That query lists the users of the group bound to it, which is what members() runs.
			this.queryMembersSQL = this.querySQL;
			return;
		}
		querySQL = tmp;
		this.queryMembersSQL = tmp1;
		
	}

	/**
	 * 处理用户名和组名的数据库查询语句
	 * @return 处理后的数据库查询语句
	 */
	@Override
	protected final String nomalizeQueryString() {
		// This joins user, join and group tables and returns user names for one group name bound
		// as the only parameter. With quote string " and upper-case storage, usernameField login
		// becomes u."LOGIN". The doubled spaces do not change the SQL.
		StringBuffer buffer = new StringBuffer("SELECT ");
		buffer.append(" u.");
		buffer.append(this.normalizeIdentifier(this.usernameField));
		buffer.append("  name");
		buffer.append(" FROM ");
		buffer.append(this.normalizeIdentifier(this.userTableName));
		buffer.append("  u, ");
		buffer.append(this.normalizeIdentifier(this.joinTableName));
		buffer.append("  j, ");
		buffer.append(this.normalizeIdentifier(this.groupTableName));
		buffer.append("  g WHERE ");
		buffer.append(" g.");
		buffer.append(this.normalizeIdentifier(this.groupIdField));
		buffer.append(" =j.");
		buffer.append(this.normalizeIdentifier(this.groupJoinIdField));
		buffer.append(" AND ");
		buffer.append(" u.");
		buffer.append(this.normalizeIdentifier(this.userIdField));
		buffer.append(" =j.");
		buffer.append(this.normalizeIdentifier(this.userJoinIdField));
		buffer.append(" AND g.");
		buffer.append(this.normalizeIdentifier(this.groupNameField));
		buffer.append("=?");
		return buffer.toString();
	}

	/**
	 *描述给定的主体是否属于给定的组
	 *@param groupName 组名，"*"表示任意组
	 *@param principal 要测试的主体
	 *@return 如果主体属于该组就返回真值
	 */
	public boolean isMember(String groupName, Principal principal){
		Connection conn = null;
		PreparedStatement preparedstatement = null;
		ResultSet resultset = null;
		String name = principal.getName();
		// The query built from table and field names takes the group name and lists its users.
		if (this.querySQL == this.queryMembersSQL) {
			for (Enumeration<? extends Principal> e = members(groupName); e.hasMoreElements(); )
				if (name.equalsIgnoreCase(e.nextElement().getName()))
					return true;
			return false;
		}
		try {
			conn = ds.getConnection();
			preparedstatement = conn.prepareStatement(this.querySQL);//查询语句放入PreparedStatement中
			// A value is bound only if the query contains a '?'. A configured query without one
			// runs unchanged. Any '?' counts, including one inside a literal.
			if (this.querySQL.indexOf('?') != -1) {
				preparedstatement.setString(1, name);
			}
			resultset = preparedstatement.executeQuery();
			// An empty result means not a member.
			if (!resultset.next())
				return false;
			// A "*" with surrounding spaces ignored accepts anyone the query returns a row for.
			// Otherwise the first column of each row is compared, ignoring case, and any row may
			// match. A null group name throws here.
			if (!groupName.trim().equals("*")){
				do {
					if (groupName.equalsIgnoreCase(resultset.getString(1)))
						return true;
				} while (resultset.next());
				return false;
			}else
				return true;
		}
		catch (SQLException ex) {
			// A database error is printed and ends in false, so the membership check fails.
			ex.printStackTrace();
		} finally {
			// This runs in finally, so resources are closed on the early returns too.
			this.closeResources(conn, preparedstatement, resultset);
		}
		return false;
	}

	/**
	 * 返回给定组中所有主体的一个枚举
	 * @param groupName 组名
	 * @return 该组中所有主体的一个枚举
	 */
	public Enumeration<? extends Principal> members(String groupName){
		Connection conn = null;
		PreparedStatement preparedstatement = null;
		ResultSet resultset = null;
		Collection principals = Utils.newList();
		if (this.queryMembersSQL == null)
			return Collections.enumeration(principals);
		try {
			conn = ds.getConnection();
			preparedstatement = conn.prepareStatement(this.queryMembersSQL);
			if(this.queryMembersSQL.indexOf('?') != -1){
				preparedstatement.setString(1, groupName);
			}
			
			resultset = preparedstatement.executeQuery();
			while(resultset.next()){
				PrincipalImpl principal = new PrincipalImpl(resultset.getString(1));
				// Each returned principal carries this provider's realm name.
				principal.setRealmName(this.realmName);
				principals.add(principal);
			}
		} catch (SQLException e) {
			// On an error the principals read so far are returned, which may be none.
			e.printStackTrace();		
		}finally{
			this.closeResources(conn, preparedstatement, resultset);
		}
		return Collections.enumeration(principals);
	}
}
