/*
 * Reads and writes one cmp-field on a bean instance through reflection, where the field may sit
 * inside nested dependent objects. Every accessor first resolves the enclosing object through the
 * parent chain. Reads return null, false or zero as soon as an enclosing object is null. Writes
 * call getDependentObject, which instantiates and stores any missing enclosing object. The leaf
 * value is then reached through the reflected field when one is set, else through the getter or
 * setter, with InvocationTargetException wrapped in EJBException. deepClone and flatDeepClone copy
 * a field tree and rewire parent links, and getFlatFields collects its leaves.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.ejb.EJBException;

public class CMPField extends BaseField {

	/**
	 * Leaves all members unset; callers such as deepClone assign them directly afterwards.
	 */
	public CMPField()
	{}
	
	public CMPField(EntityBeanModel model, String name) 
	{
		this.model = model;
		this.name = name;
	}

	/**
	 * Builds the dotted path from the parent's full name, so parent "address" plus "city" gives
	 * "address.city", and a child "zip" of that gives "address.city.zip"; the model is inherited
	 * from the parent.
	 */
	public CMPField(CMPField parent, String name) 
	{
		this.model = parent.model;
		this.parent = parent;
		this.name = parent.name + '.' + name;
	}
	/**
	 * If this field is dependent, and the dependent class contains children cmp-fields,
	 * those children cmp-fields are stored in this array.
	 */
	public CMPField[] depFields;
	
	/**
	 * If this field is defined in a dependent class, then parent points to the
	 * field in the parent class containing this field.
	 */
	public CMPField parent;
	
	public CMPField overlap;
	
	/**
	 * The column name in database.
	 */
	public String column;
	
	public int jdbcType;
	
	/**
	 * Shared empty argument array passed to getter invocations, so a read does not allocate a new
	 * array.
	 */
	private static final Object[] NO_ARGS = new Object[0];
	
	/**
	 * Do a deep clone of this cmp-field, which means deep cloning of any CMPField 
	 * it depend on.
	 * 
	 * @return The cloned object
	 */
	public CMPField deepClone() 
	{
		CMPField other = new CMPField();
		
		other.model = this.model;
		other.name = this.name;
		other.type = this.type;
		other.specified = this.specified;
		// overlap, field, flagField, getter, setter and loadUnit are shared with the original, not
		// copied.
		// parent is left null here; the caller's loop sets it for nested clones.
		other.overlap = this.overlap;
		
		other.field = this.field;
		other.flagField = this.flagField;
		other.getter = this.getter;
		other.setter = this.setter;
		other.loadUnit = this.loadUnit;
		
		other.column = this.column;
		other.jdbcType = this.jdbcType;
		
		// Each child is cloned recursively and then repointed at the new clone, so the copied
		// tree's parent links stay inside the copy; a leaf keeps depFields null.
		if(depFields != null) {
			other.depFields = new CMPField[depFields.length];
			for(int i = 0; i < other.depFields.length; i++) {
				other.depFields[i] = depFields[i].deepClone();
				other.depFields[i].parent = other;
			}
		}
		
		return other;
	}
	/**
	 * The same as deepClone, but the dependent fields are flattened into a single
	 * level of leaf cmp-fields, and the direct dependent fields no longer point
	 * to a parent.
	 * 
	 * @return The cloned object
	 */
	public CMPField flatDeepClone() 
	{
		CMPField other = this.deepClone();
		if(other.depFields != null) {
			// Only the direct children are detached before flattening. Example: a tree a -> {b ->
			// {c, d}, e} clones to a' with depFields [c', d', e']; b' and e' lose their parent,
			// but c' and d' still point to b', so reading c' resolves through b' applied directly
			// to the target rather than through a'.
			for(int i = 0; i < other.depFields.length; i++) {
				other.depFields[i].parent = null;
			}
			other.depFields = getFlatFields(other.depFields);
		}
		return other;
	}
	
	
	/**
	 * Collects leaf fields depth-first in array order and drops every intermediate field; an empty
	 * input yields an empty array.
	 */
	public static CMPField[] getFlatFields(CMPField[] fields) 
	{
		List<CMPField> list = Utils.newList();
		buildFlatFields(fields, list);
		return list.toArray(new CMPField[list.size()]);
	}
	
	
	private static void buildFlatFields(CMPField[] fields, List<CMPField> list) 
	{
		for(int i = 0; i < fields.length; i++) {
			// A field whose depFields is non-null is never listed itself, even when that array is
			// empty, in which case it contributes nothing.
			if(fields[i].depFields == null) {
				list.add(fields[i]);
			} else {
				buildFlatFields(fields[i].depFields, list);
			}
		}
	}

	/**
	 * The column name in the sql statement. Falls back to the field name with
	 * dots replaced by underscores when no column is given.
	 */
	public String getColumnName() 
	{
		// Example: name "address.city" with no column yields "address_city".
		return (column != null) ? column : name.replace('.', '_');
	}
	
	/**
	 * Each cmp field is associated with a target field to be get or set.
	 * 
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public Object get(Object target) throws IllegalArgumentException, IllegalAccessException
	{
		// The enclosing object is resolved recursively up the parent chain; a null at any level
		// makes the read return null instead of failing on the leaf access.
		if(parent != null) {
			if((target = parent.get(target)) == null)
				return null;
		}
		// A reflected field takes precedence; the getter is used only when no field is set.
		if(field != null) {
			return field.get(target);
		}

		try {
			return getter.invoke(target, NO_ARGS);
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}		
	}
	
	/**
	 * Returns the enclosing object for a write and creates any missing level: a null value is
	 * replaced by a new instance of this field's type, built with its no-argument constructor and
	 * stored through the field or setter, so later writes land on a live object.
	 */
	private Object getDependentObject(Object target) throws IllegalArgumentException, IllegalAccessException, 
		InstantiationException
	{
		if(parent != null) {
			target = parent.getDependentObject(target);
		}
		
		if(field != null) {
			Object obj = field.get(target);
			if(obj == null) {
				obj = type.newInstance();
				field.set(target, obj);
			}
			return obj;
		}

		try {
			Object obj = getter.invoke(target, NO_ARGS);
			if(obj == null) {
				obj = type.newInstance();
				setter.invoke(target, obj);
			}
			return obj;
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}		
	}
	
	/**
	 * Mirrors get for a boolean: a null enclosing object yields false, and the cast unboxes the
	 * getter result, so a null return from the getter raises NullPointerException.
	 */
	public boolean getBoolean(Object target) throws IllegalArgumentException, IllegalAccessException
	{
		if(parent != null) {
			if((target = parent.get(target)) == null)
				return false;
		}
		if(field != null) {
			return field.getBoolean(target);
		}

		try {
			return (Boolean)getter.invoke(target, NO_ARGS);
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	/**
	 * A null enclosing object yields 0; on the getter path the result must be a Byte for the cast.
	 */
	public byte getByte(Object target) throws IllegalArgumentException, IllegalAccessException
	{
		if(parent != null) {
			if((target = parent.get(target)) == null)
				return 0;
		}
		if(field != null) {
			return field.getByte(target);
		}

		try {
			return (Byte)getter.invoke(target, NO_ARGS);
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	/**
	 * A null enclosing object yields the null character.
	 */
	public char getChar(Object target) throws IllegalArgumentException, IllegalAccessException
	{
		if(parent != null) {
			if((target = parent.get(target)) == null)
				return '\0';
		}
		if(field != null) {
			return field.getChar(target);
		}

		try {
			return (Character)getter.invoke(target, NO_ARGS);
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	public short getShort(Object target) throws IllegalArgumentException, IllegalAccessException
	{
		if(parent != null) {
			if((target = parent.get(target)) == null)
				return 0;
		}
		if(field != null) {
			return field.getShort(target);
		}

		try {
			return (Short)getter.invoke(target, NO_ARGS);
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	/**
	 * Same pattern as getBoolean with 0 for a null enclosing object; the getter must return an
	 * Integer, or the cast throws ClassCastException.
	 */
	public int getInt(Object target) throws IllegalArgumentException, IllegalAccessException
	{
		if(parent != null) {
			if((target = parent.get(target)) == null)
				return 0;
		}
		if(field != null) {
			return field.getInt(target);
		}

		try {
			return (Integer)getter.invoke(target, NO_ARGS);
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	public long getLong(Object target) throws IllegalArgumentException, IllegalAccessException
	{
		if(parent != null) {
			if((target = parent.get(target)) == null)
				return 0;
		}
		if(field != null) {
			return field.getLong(target);
		}

		try {
			return (Long)getter.invoke(target, NO_ARGS);
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	/**
	 * A null enclosing object yields 0.0f, the int literal 0 widened to float.
	 */
	public float getFloat(Object target) throws IllegalArgumentException, IllegalAccessException
	{
		if(parent != null) {
			if((target = parent.get(target)) == null)
				return 0;
		}
		if(field != null) {
			return field.getFloat(target);
		}

		try {
			return (Float)getter.invoke(target, NO_ARGS);
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	public double getDouble(Object target) throws IllegalArgumentException, IllegalAccessException
	{
		if(parent != null) {
			if((target = parent.get(target)) == null)
				return 0;
		}
		if(field != null) {
			return field.getDouble(target);
		}

		try {
			return (Double)getter.invoke(target, NO_ARGS);
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}

	/**
	 * Unlike reads, writes never stop at a null enclosing object: getDependentObject builds the
	 * missing chain first, which is why InstantiationException can propagate from here.
	 */
	public void set(Object target, Object value) throws IllegalArgumentException, IllegalAccessException, 
		InstantiationException
	{
		if(parent != null) {
			target = parent.getDependentObject(target);
		}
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
	
	/**
	 * On the field path the typed setter avoids boxing; on the setter path the value is autoboxed
	 * to Boolean for invoke.
	 */
	public void setBoolean(Object target, boolean value) throws IllegalArgumentException, IllegalAccessException,
		InstantiationException
	{
		if(parent != null) {
			target = parent.getDependentObject(target);
		}
		if(field != null) {
			field.setBoolean(target, value);
			return;
		}
		try {
			setter.invoke(target, value);
			return;
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	public void setByte(Object target, byte value) throws IllegalArgumentException, IllegalAccessException,
		InstantiationException
	{
		if(parent != null) {
			target = parent.getDependentObject(target);
		}
		if(field != null) {
			field.setByte(target, value);
			return;
		}
		try {
			setter.invoke(target, value);
			return;
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	public void setChar(Object target, char value) throws IllegalArgumentException, IllegalAccessException,
		InstantiationException
	{
		if(parent != null) {
			target = parent.getDependentObject(target);
		}
		if(field != null) {
			field.setChar(target, value);
			return;
		}
		try {
			setter.invoke(target, value);
			return;
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	public void setShort(Object target, short value) throws IllegalArgumentException, IllegalAccessException,
		InstantiationException
	{
		if(parent != null) {
			target = parent.getDependentObject(target);
		}
		if(field != null) {
			field.setShort(target, value);
			return;
		}
		try {
			setter.invoke(target, value);
			return;
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	/**
	 * Same pattern as setBoolean for int; the setter receives an Integer.
	 */
	public void setInt(Object target, int value) throws IllegalArgumentException, IllegalAccessException,
		InstantiationException
	{
		if(parent != null) {
			target = parent.getDependentObject(target);
		}
		if(field != null) {
			field.setInt(target, value);
			return;
		}
		try {
			setter.invoke(target, value);
			return;
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	public void setLong(Object target, long value) throws IllegalArgumentException, IllegalAccessException,
		InstantiationException
	{
		if(parent != null) {
			target = parent.getDependentObject(target);
		}
		if(field != null) {
			field.setLong(target, value);
			return;
		}
		try {
			setter.invoke(target, value);
			return;
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	public void setFloat(Object target, float value) throws IllegalArgumentException, IllegalAccessException,
		InstantiationException
	{
		if(parent != null) {
			target = parent.getDependentObject(target);
		}
		if(field != null) {
			field.setFloat(target, value);
			return;
		}
		try {
			setter.invoke(target, value);
			return;
		} catch(InvocationTargetException e) {
			throw new EJBException(e);
		}
	}
	
	/**
	 * Same pattern for double; when field is null a setter must be present, since it is invoked
	 * without a check.
	 */
	public void setDouble(Object target, double value) throws IllegalArgumentException, IllegalAccessException,
		InstantiationException
	{
		if(parent != null) {
			target = parent.getDependentObject(target);
		}
		if(field != null) {
			field.setDouble(target, value);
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
