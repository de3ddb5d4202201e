/*
 * Holds the shared description of one persistent field: its type, how it is read or written on the
 * bean (a field or a getter and setter), the generated state and flag fields it binds to, and its
 * load unit.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EntityBeanModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base class for all CMP field, CMR field and their
 * sub-fields in a value object.
 */
public abstract class BaseField
{
    public EntityBeanModel          model;

    public String                   name;

    public Class                    type;

    public boolean                  specified;

    public Field                    field;

    public Field                    flagField;

    public Method                   getter;

    public Method                   setter;

    public String                   loadUnit;

    public EntityBeanModel getEJBModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    public String getStateFieldName() {
        // Dots become underscores, so a name a.b gives __CMP_state_a_b.
        return "__CMP_state_" + name.replace('.', '_');
    }

    public String getFlagFieldName() {
        return "__CMP_flag_" + name.replace('.', '_');
    }

    public byte getFlag(Object cmpState)
    throws IllegalArgumentException, IllegalAccessException
    {
        // Returns -1 when no flag field is bound, so callers can tell "no flag" from any stored
        // value.
        return flagField == null ? -1 : flagField.getByte(cmpState);
    }

    public final void setFlag(Object cmpState, byte flag)
    throws IllegalArgumentException, IllegalAccessException
    {
        if (flagField != null)
            flagField.setByte(cmpState, flag);
    }

    public String getAccessorString() {
        // The getter is preferred; without one, field must be set, or this throws.
        return getter != null ? getter.getName() + "()" : field.getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof BaseField) {
            BaseField other = (BaseField) obj;
            return this.model == other.model &&
                   this.name.equals(other.name) &&
                   this.type == other.type;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes by name only, which stays consistent with equals, since equal fields have equal
        // names.
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
