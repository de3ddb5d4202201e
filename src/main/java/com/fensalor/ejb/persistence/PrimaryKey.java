package com.fensalor.ejb.persistence;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;

/**
 * This class represents specific primary keys for entity beans.
 */
public class PrimaryKey extends BaseKey {
  /**
   * Specifies whether primary key is automatically generated (by persistent manager)
   */
  public boolean autoGenerate;
  
  public PrimaryKey(Class type) {
    super();
    this.type = type;
  }
  
  /** 
   * Extracts a PrimaryKey object from the given entity bean.
   * If the entity bean does not contain all of the key fields
   * that make up the primary key (indicating that the primary key is not yet set)
   * then null is returned.
   */
  public Object getKeyObject(EntityBean instance) {
    Object key = null;
    try {
      // A compound key is built as a new instance of type. cmpFields[i] and keyFields[i] pair by
      // index, so both arrays must list the key fields in the same order.
      if (isCompound) {
        key = type.newInstance();
        int i = cmpFields.length;
        while(--i >= 0) {
          Object val = cmpFields[i].field.get(instance);
          // Any null bean field means the key is not set yet, so the partly filled key instance is
          // dropped and null is returned.
          if (val == null) {
            return null;
          }
          keyFields[i].field.set(key, val);
        }
      } else {
        // For a simple key, the single CMP field's value is the key itself. If that field is null,
        // the key stays null.
        if (cmpFields[0].field != null)
          key = cmpFields[0].field.get(instance);
      }
      return key;
    } catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    } catch (InstantiationException ex) {
      throw new EJBException(ex);
    }
  }
  
  /**
   * Set the primary key of the given entity bean
   * Set all the key fields to null if key is null.
   */
  public void setKeyObject(EntityBean instance, Object key) {
    try {
      // A null key clears every key field of the bean, whether the key is compound or simple.
      if (key == null) {
        int i = cmpFields.length;
        while(--i >= 0) {
          cmpFields[i].field.set(instance, null);
        }
      } else if (isCompound) {
        int i = cmpFields.length;
        while(--i >= 0) {
          // Copies each key field into the matching bean field by index, the reverse of
          // getKeyObject.
          Object val = keyFields[i].field.get(key);
          cmpFields[i].field.set(instance, val);
        }
      } else {
        if (cmpFields[0].field != null)
          cmpFields[0].field.set(instance, key);
      }
    } catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
  }
}
