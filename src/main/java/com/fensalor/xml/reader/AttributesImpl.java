package com.fensalor.xml.reader;

import java.util.List;

import org.xml.sax.Locator;

/**
 * An implementation of <i>Attributes</i> that stores names and
 * values in a single array.
 * 
 */
public class AttributesImpl implements Attributes {
  /**
   * Attribute i has its name at data[2i] and its value at data[2i+1]. Length counts attributes,
   * not slots.
   */
  private int length;
  private String[] data;

  /**
   * Construct an empty Attributes instance
   */
  public AttributesImpl() {
    this(10);
  }

  /**
   * Construct an empty Attributes instance with a specified
   * initial capacity.  If the capacity of the array grows, its
   * size is doubled.
   */
  public AttributesImpl(int capacity) {
    if (capacity < 0)
      throw new IllegalArgumentException("Illegal capacity: " + capacity);
    // Two slots per attribute, so the default capacity of 10 allocates 20 slots.
    data = new String[capacity * 2];
    length = 0;
  }

  /**
   * Return the number of attributes in the attribute list.
   */
  @Override
  public int getLength() {
    return length;
  }
  
  /**
   * Look up an attribute's qualified name by index.
   *
   * @param index The attribute index (zero-based).
   * @return The attribute's qualified name.
   * @throws ArrayIndexOutOfBoundsException if the index is out of range.
   */
  @Override
  public String getName(int index) {
    if (index < 0 || index >= length) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    else
      return data[index * 2];
  }
  
  /**
   * Look up an attribute's value by index.
   *
   * @param index The attribute index (zero-based).
   * @return The attribute's value.
   * @throws ArrayIndexOutOfBoundsException if the index is out of range.
   */
  @Override
  public String getValue(int index) {
    if (index < 0 || index >= length) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    else
      return data[index * 2 + 1];
  }
  
  /**
   * Look up an attribute's value by name.
   *
   * @param name The attribute name.
   * @return the attribute's value, or null if there
   *         is no matching attribute.
   */
  @Override
  public String getValue(String name) {
    // Linear scan in which the first match wins when names repeat. A null name matches nothing and
    // returns null.
    for (int i = 0; i < length; i++)
      if (data[i * 2].equals(name))
	return data[i * 2 + 1];
    return null;
  }

  @Override
  public String getValue(String name, String dflt) {
    String value = getValue(name);
    return (value == null) ? dflt : value;
  }

  @Override
  public boolean getBoolean(String name, boolean dflt) {
    String value = getValue(name);
    // Any value other than "true" in any letter case yields false, including "yes", instead of the
    // default.
    return (value == null) ? dflt : Boolean.valueOf(value).booleanValue();
  }

  @Override
  public short getShort(String name, short dflt) throws ScanException {
    String value = getValue(name);
    if (value == null)
      return dflt;
    try {
      // Text with spaces or out of range, such as "40000", throws a ScanException that carries no
      // location.
      return Short.parseShort(value);
    }
    catch (NumberFormatException ex) {
      throw new ScanException("Attribute '" + name +
			      "' must have a short value");
    }
  }

  @Override
  public int getInt(String name, int dflt) throws ScanException {
    String value = getValue(name);
    if (value == null)
      return dflt;
    try {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException ex) {
      throw new ScanException("Attribute '" + name +
			      "' must have an integer value");
    }
  }

  @Override
  public long getLong(String name, long dflt) throws ScanException {
    String value = getValue(name);
    if (value == null)
      return dflt;
    try {
      return Long.parseLong(value);
    }
    catch (NumberFormatException ex) {
      throw new ScanException("Attribute '" + name +
			      "' must have a long value");
    }
  }

  @Override
  public float getFloat(String name, float dflt) throws ScanException {
    String value = getValue(name);
    if (value == null)
      return dflt;
    try {
      return Float.parseFloat(value);
    }
    catch (NumberFormatException ex) {
      throw new ScanException("Attribute '" + name +
			      "' must have a float value");
    }
  }

  @Override
  public double getDouble(String name, double dflt) throws ScanException {
    String value = getValue(name);
    if (value == null)
      return dflt;
    try {
      return Double.parseDouble(value);
    }
    catch (NumberFormatException ex) {
      throw new ScanException("Attribute '" + name +
			      "' must have a double value");
    }
  }

  /**
   * Clear the attribute list for reuse
   */
  public void clear() {
    // The array and the stale strings are kept; only the count is reset.
    length = 0;
  }

  /**
   * Add an attribute to the list
   */
  public void addAttribute(String name, String value) {
    // Duplicate names are not checked, so getValue would return the first one added.
    ensureCapacity(length + 1);
    data[length * 2] = name;
    data[length * 2 + 1] = value;
    length++;
  }

  public void setAttribute(int index, String name, String value) {
    if (index < 0 || index >= length)
      throw new ArrayIndexOutOfBoundsException(index);
    else {
      data[index * 2] = name;
      data[index * 2 + 1] = value;
    }
  }

   /**
   * Ensure that the internal array is large enough to hold a
   * given number of attributes
   */
  private void ensureCapacity(int n) {
    // Grows to double the array size, or to the requested size if that is larger. With 20 slots,
    // adding an 11th attribute needs 22 and gets 40. With capacity 0 the first add gets 2.
    int size = n * 2;
    int length = data.length;
    if (size > length) {
      String[] oldData = data;
      length *= 2;
      if (length < size)
	length = size;
      data = new String[length];
      // this.length is the attribute count; the local length is the new array size. Only the live
      // pairs are copied.
      System.arraycopy(oldData, 0, data, 0, this.length * 2);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Extensions
  ///////////////////////////////////////////////////////////////////////////

  // Assumes no namespaces

  @Override
  public void validate(Locator locator, List<String> validAttrs) throws ScanException {
    // A null or empty list disables the check. Names are compared as raw qualified names.
    if (validAttrs == null || validAttrs.size() <= 0)
      return;
    for (int i = 0; i < length; i++)
      if (!validAttrs.contains(data[i * 2]))
	throw new ScanException("The attribute '" + data[i * 2] +
				"' is not allowed here.", locator);
  }
}
