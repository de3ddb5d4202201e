/*
 * Pairs a CosNaming name and binding type with the bound object reference; binding() builds the
 * Binding sent to clients, which carries only the name and type, so objRef never leaves this side.
 */
package com.fensalor.naming.ins;

import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;

public class BindingValue {

    public final NameComponent[] name;
    public final org.omg.CORBA.Object objRef;
    public final BindingType bt;

    public BindingValue(NameComponent[] name, org.omg.CORBA.Object objRef, BindingType bt) {
        this.name = name;
        this.objRef = objRef;
        this.bt = bt;
    }

    /**
     * Wraps a single component in a one-element array, so name is always an array whichever
     * constructor is used.
     */
    public BindingValue(NameComponent name, org.omg.CORBA.Object objRef, BindingType bt) {
        this.name = new NameComponent[] { name };
        this.objRef = objRef;
        this.bt = bt;
    }

    public Binding binding() {
        return new Binding(name, bt);
    }
}
