package com.fensalor.security;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;

/**
 * 数据库方式实现的用户组对象
 * @see RDBMSAuthorizationProviderImpl
 */
public class RDBMSGroupImpl extends PrincipalImpl implements Group{

	private static final long serialVersionUID = 1L;
	/** 关联RDBMSAuthorizationProviderImpl*/
	private RDBMSAuthorizationProviderImpl provider;
	
	/**
	 * 构造函数，初始化
	 * @param name  组名
	 */
	public RDBMSGroupImpl(String name) {
		// This constructor leaves provider null, so isMember and members throw on such a group.
		super(name);
		
	}
	
	/**
	 * 构造函数，初始化
	 * @param name  组名
	 * @param provider  授权提供者
	 */
	public RDBMSGroupImpl(String name, RDBMSAuthorizationProviderImpl provider){
		this(name);
		this.provider = provider;
	}
	
	/**
	 * 这是只读的，总是返回false
	 * @param principal 要添加的主体
	 * @return 这总是返回false
	 */
	public boolean addMember(Principal principal){
		// Groups are read-only here. Membership lives only in the database.
		return false;
	}

	/**
	 * 描述此组中是否存在给定的主体
	 * @param principal 要测试主体
	 * @return 如果给定的主体是此组成员就返回真，其他情况返回假
	 */
	public boolean isMember(Principal principal){
		// This delegates with this group's name, so every call queries the database.
		return this.provider.isMember(this.name, principal);
	}

	/**
	 * 返回此组中所有主体的一个枚举
	 * @return 此组中所有主体的一个枚举
	 */
	public Enumeration<? extends Principal> members(){
		return this.provider.members(this.name);
	}

	/**
	 * 这是只读的，不删除此成员
	 * @param principal 要删除的主体
	 * @return 这总是返回假
	 */
	public boolean removeMember(Principal principal){
		return false;
	}

}
