package com.fensalor.naming.ins;

import org.omg.CosNaming.NameComponent;

/**
 * Key of a binding in a naming context: one name component, compared by id and kind.
 */
public class BindingKey {

    public final NameComponent name;
    private final int hash;

    public BindingKey(NameComponent name) {
        this.name = name;
        this.hash = name.id.hashCode() * 31 + name.kind.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof BindingKey))
            return false;
        NameComponent other = ((BindingKey)obj).name;
        return name.id.equals(other.id) && name.kind.equals(other.kind);
    }

    public int hashCode() {
        return hash;
    }
}
