/*
 * Binds a cmr-field to its relation role: the model is the role's source bean, while multiplicity,
 * related schema and the opposite cmr-field are all read from the role's sink. get and set use the
 * reflected field when present, else the getter or setter, wrapping InvocationTargetException in
 * EJBException; there is no parent chain as with cmp-fields.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelationRole;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.EJBException;

public class CMRField extends BaseField {

	public EJBRelationRole	role;
	public ForeignKey 		fkey;
	
	public CMRField(EJBRelationRole role) 
	{
		this.role = role;
		this.model = role.getSourceEJB();
	}
	
	public boolean isSingleValued() 
	{
		return role.getSink().isOne();
	}
	
	public boolean isCollectionValued() 
	{
		return role.getSink().isMany();
	}
	
	public AbstractSchema getSchemaType() 
	{
		return role.getSink().getSourceEJB().getAbstractSchema();
	}
	
	/**
	 * The cmr-field on the opposite side of the relation, taken from the sink role.
	 */
	public CMRField getSinkField() 
	{
		return role.getSink().getCMRField();
	}
	
	/**
	 * Each cmr field is associated with a target field to be get or set.
	 * 
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public Object get(Object target) throws IllegalArgumentException, IllegalAccessException
	{
		if(field != null) {
			return field.get(target);
		}
		try {
			return getter.invoke(target);
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	public void set(Object target, Object value) throws IllegalArgumentException, IllegalAccessException
	{
		if(field != null) {
			field.set(target, value);
			return;
		}
		try {
			setter.invoke(target, value);
			return;
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
}
