package com.fensalor.xml.reader;

import java.util.List;

import org.xml.sax.Locator;

/**
 * The attributes of a start tag, read by name or by index, with typed
 * getters that fall back to a default when the attribute is absent.
 */
public interface Attributes {

  /** The number of attributes. */
  int getLength();

  /** The qualified name of the attribute at the index. */
  String getName(int index);

  /** The value of the attribute at the index. */
  String getValue(int index);

  /** The value of the named attribute, or null. */
  String getValue(String name);

  /** The value of the named attribute, or dflt. */
  String getValue(String name, String dflt);

  boolean getBoolean(String name, boolean dflt);

  short getShort(String name, short dflt) throws ScanException;

  int getInt(String name, int dflt) throws ScanException;

  long getLong(String name, long dflt) throws ScanException;

  float getFloat(String name, float dflt) throws ScanException;

  double getDouble(String name, double dflt) throws ScanException;

  /**
   * Throws a ScanException at the locator for an attribute whose name is
   * not in validAttrs.
   */
  void validate(Locator locator, List<String> validAttrs) throws ScanException;
}
