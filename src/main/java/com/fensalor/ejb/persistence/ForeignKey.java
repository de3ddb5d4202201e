package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelationRole;
import com.fensalor.deploy.runtime.FieldMap;
import com.fensalor.util.Utils;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;

public class ForeignKey extends BaseKey 
{
	/** The relation role that holds this foreign key. */
	public EJBRelationRole role;
	
	/**
	 * Whether this foreign key overlaps with cmp-fields of the entity bean.
	 */
	public boolean overlapped;
	
	/**
	 * Builds one cmp-field per primary key field of the role's entity bean,
	 * named with the given prefix and mapped to the columns of the cmr-field map.
	 */
	public ForeignKey(EJBRelationRole role, String prefix) 
	{
		AbstractSchema schema = role.getSourceEJB().getAbstractSchema();
		FieldMap map = role.getCMRFieldMap();
		
		this.role = role;
		this.type = schema.pkey.type;
		this.isCompound = schema.pkey.isCompound;
		this.keyFields = schema.pkey.keyFields;
		
		this.cmpFields = new CMPField[keyFields.length];
		// Filled in reverse, with cmpFields and keyFields sharing an index. Columns are looked up
		// by key field name, and primitive key types are boxed so that the fields can hold null.
		int i = cmpFields.length;
		while(--i >= 0) {
			cmpFields[i] = new CMPField();
			cmpFields[i].name = prefix + keyFields[i].name;
			cmpFields[i].type = Utils.getWrapperClass(keyFields[i].type);
			cmpFields[i].column = map.getColumn(keyFields[i].name);
		}
	}
	
	/**
	 * Get the key object from the specified entity bean instance.
	 */
	public Object getKeyObject(EntityBean ejb) 
	{
		Object key = null;
		try {
			int i;
			if(isCompound) {
				key = type.newInstance();
				i = cmpFields.length;
				while(--i >= 0) {
					Object value = cmpFields[i].field.get(ejb);
					// A null in any part of a compound key stops the loop with i >= 0, so the
					// whole key becomes null.
					if(value == null) break;
					keyFields[i].field.set(key, value);
				}
				key = i < 0 ? key : null;
			} else {
				key = cmpFields[0].field.get(ejb);
			}
		} catch(IllegalAccessException e) {
			throw new EJBException(e);
		} catch(InstantiationException e) {
			throw new EJBException(e);
		}	
		return key;
	}
	
	public void setKeyObject(EntityBean ejb, Object key) 
	{
		try {
			int i;
			// A null key clears every foreign key field on the bean.
			if(key == null) {
				i = cmpFields.length;
				while(--i >= 0) {
					cmpFields[i].field.set(ejb, null);
				}
			} else if(isCompound) {
				i = cmpFields.length;
				while(--i >= 0) {
					Object value = keyFields[i].field.get(key);
					cmpFields[i].field.set(ejb, value);
				}
			} else {
				cmpFields[0].field.set(ejb, key);
			}
		} catch(IllegalAccessException e) {
			throw new EJBException(e);
		}	
	}
}
