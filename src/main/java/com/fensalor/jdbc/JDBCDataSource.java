package com.fensalor.jdbc;

import com.fensalor.management.J2EEManagedObject;

import java.util.Set;

import javax.management.ObjectName;

/**
 * The MBean hierarchy representation of implementation
 * of the JDBCDataSource class.
 */
public class JDBCDataSource extends J2EEManagedObject
                                implements JDBCDataSourceMBean {
	private JDBCResource jdbcResource;

	public JDBCDataSource(JDBCResource resource) {
		jdbcResource = resource;
	}

	/**
	 * Returns the j2eeType attribute.
	 *
	 * @return  the j2eeType
	 */
	@Override
	public String getJ2eeType()
	{
		return "JDBCDataSource";
	}

	/**
	 * Returns the name attribute.
	 *
	 * @return  the name
	 */
	@Override
	public String getName()
	{
		// The MBean name is the resource's JNDI name, not the data source name.
		return jdbcResource.getJndiName();
	}

	/**
	 * Returns the parent MBean.
	 *
	 * @return  the ObjectName of parent MBean
	 */
	@Override
	public ObjectName getParent()
	{
		return jdbcResource.objectName();
	}

	/**
	 * Returns the object name string of
	 * the associated JDBCDriver instance.
	 *
	 * @return  the JDBC driver object name
	 */
	@Override
	public String getJdbcDriver()
	{
		ObjectName on = null;
		try {
			String name = jdbcResource.getDriverClassName();
			// The trailing ",*" makes this a pattern, so any JDBCDriver MBean for this driver
			// class matches. The first match is reused.
			String s = "j2ee:j2eeType=JDBCDriver,name="+name+",*";
			Set<ObjectName> set = getMBeanServer().queryNames(new ObjectName(s), null);
			if (!set.isEmpty()) {
				on = set.iterator().next();
			} else {
				// When no driver MBean exists yet, one is created and registered on first request.
				JDBCDriver jd = new JDBCDriver(name);
				getMBeanServer().registerMBean(jd, null);
				on = jd.objectName();
			}
		} catch (Exception e) {
			// Any failure, such as a malformed name or a rejected registration, yields null
			// instead of an exception.
			return null;
		}
		return on.toString();
	}
}
