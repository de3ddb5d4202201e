/*
 * Holds one environment entry (name, declared type and string value), either read from an
 * env-entry element or built directly. getObject turns the string into an object of the declared
 * type, and override lets a configured entry replace the value.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

/**
 * An environment entry: a value of a simple type bound in the component environment.
 */
public class EnvEntry extends NamedObject
{
    private String value;

    public EnvEntry() {}

    public EnvEntry(String name, String type, String value) {
        super(name, type);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value converted to the declared type; null while the entry has no value.
     */
    public Object getObject() {
        if (value == null)
            return null;
        // A null type counts as String, the same as an empty one.
        String t = (type == null) ? "" : type;
        try {
            // Strings come back untrimmed; numeric and boolean values are trimmed first, e.g. " 42
            // " with type int gives Integer 42.
            if (t.length() == 0 || t.equals("java.lang.String"))
                return value;
            if (t.equals("java.lang.Integer") || t.equals("int"))
                return Integer.valueOf(value.trim());
            if (t.equals("java.lang.Long") || t.equals("long"))
                return Long.valueOf(value.trim());
            if (t.equals("java.lang.Short") || t.equals("short"))
                return Short.valueOf(value.trim());
            if (t.equals("java.lang.Byte") || t.equals("byte"))
                return Byte.valueOf(value.trim());
            if (t.equals("java.lang.Double") || t.equals("double"))
                return Double.valueOf(value.trim());
            if (t.equals("java.lang.Float") || t.equals("float"))
                return Float.valueOf(value.trim());
            // Boolean.valueOf never fails: any text other than true, in any case, gives false.
            if (t.equals("java.lang.Boolean") || t.equals("boolean"))
                return Boolean.valueOf(value.trim());
            // A char takes the first character without trimming; an empty value gives null.
            if (t.equals("java.lang.Character") || t.equals("char"))
                return value.length() > 0 ? Character.valueOf(value.charAt(0)) : null;
            // Classes and enums are loaded through the owner's class loader, falling back to the
            // thread's context loader.
            ClassLoader loader = (owner != null) ? owner.getClassLoader() : null;
            if (loader == null)
                loader = Thread.currentThread().getContextClassLoader();
            // The value names a class, which is loaded without running its static initializers.
            if (t.equals("java.lang.Class"))
                return Class.forName(value.trim(), false, loader);
            Class<?> c = Class.forName(t, false, loader);
            // An enum type yields the constant named by the value; any other type falls through to
            // the invalid-type exception below.
            if (c.isEnum())
                return Enum.valueOf(c.asSubclass(Enum.class), value.trim());
        } catch (NumberFormatException ex) {
            // Bad numbers and unknown classes both surface as IllegalArgumentException carrying
            // the value and the type.
            throw new IllegalArgumentException
                ("Invalid value '" + value + "' of env-entry " + name + " (" + t + ")");
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException
                ("Invalid value '" + value + "' of env-entry " + name + " (" + t + "): " + ex.getMessage());
        }
        throw new IllegalArgumentException("Invalid env-entry-type " + t + " of " + name);
    }

    /**
     * A value configured for the entry replaces the declared one.
     */
    public void override(NamedObject ref) {
        super.override(ref);
        // Only a non-null value replaces the current one, so a configured entry without a value
        // keeps the declared value.
        if (ref instanceof EnvEntry && ((EnvEntry)ref).value != null)
            this.value = ((EnvEntry)ref).value;
    }

    public void readXml(XmlReader xr) throws IOException, ScanException
    {
        // <!ELEMENT env-entry (description*, env-entry-name, env-entry-type?,
        //      env-entry-value?, mapped-name?, injection-target*, lookup-name?)>
        xr.takeStart("env-entry");
        Descriptor.skipDescription(xr);
        this.name = xr.takeLeaf("env-entry-name");
        String t = xr.peekLeaf("env-entry-type");
        // An absent type defaults to java.lang.String; the value may stay null.
        this.type = (t == null) ? "java.lang.String" : t;
        this.value = xr.peekLeaf("env-entry-value");
        readInjections(xr);
        xr.takeEnd("env-entry");
    }
}
