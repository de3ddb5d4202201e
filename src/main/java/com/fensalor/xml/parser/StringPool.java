/*
 * Gives each distinct character sequence one shared String instance, so repeated names come back
 * as the same object. Lookups use a fixed table of 541 chained buckets that never resizes. A miss
 * inserts a new entry, so add, get and substring all grow the pool.
 */
package com.fensalor.xml.parser;

final class StringPool {
  private Entry table[] = new Entry[541];

  public StringPool() {
  }

  public String add(String str) {
    Entry entry = lookupEntry(str);
    return entry.string;
  }
  
  public String get(char[] chars, int offset, int count) {
    Entry entry = lookupEntry(chars, offset, count);
    return entry.string;
  }

  public String substring(String str, int begin) {
    return substring(str, begin, str.length());
  }

  public String substring(String str, int begin, int end) {
    Entry entry = lookupEntry(str);
    // A request for the whole string returns the pooled instance. Any narrower range is copied out
    // of the entry's chars and pooled as a separate string.
    return ((begin == 0 && end == str.length())) ?
      entry.string : get(entry.chars, begin, end - begin);
  }

  private Entry lookupEntry(char[] ch, int offset, int length) {
    int hash = 0;
    for (int i = 0; i < length; i++)
      hash = hash * 31 + ch[offset + i];
    // The hash uses String.hashCode's 31-multiplier formula, and masking the sign bit keeps the
    // index non-negative; for example, "a" hashes to 97 and lands in bucket 97 % 541 = 97.
    int index = (hash & 0x7FFFFFFF) % table.length;

    Entry entry = table[index];
    while (entry != null) {
      if (entry.matches(ch, offset, length))
	return entry;
      entry = entry.next;
    }

    entry = new Entry();
    entry.chars = new char[length];
    System.arraycopy(ch, offset, entry.chars, 0, length);
    // A miss on a char range stores an interned new string. The String overload below stores the
    // caller's instance unchanged.
    entry.string = new String(entry.chars).intern();
    entry.next = table[index];
    table[index] = entry;
    return entry;
  }

  private Entry lookupEntry(String str) {
    int length = str.length();
    int hash = 0;
    for (int i = 0; i < length; i++)
      hash = hash * 31 + str.charAt(i);
    int index = (hash & 0x7FFFFFFF) % table.length;

    Entry entry = table[index];
    while (entry != null) {
      if (entry.string.equals(str))
	return entry;
      entry = entry.next;
    }

    entry = new Entry();
    entry.chars = new char[length];
    str.getChars(0, length, entry.chars, 0);
    entry.string = str;
    entry.next = table[index];
    table[index] = entry;
    return entry;
  }

  private static class Entry {
    char[] chars;
    String string;
    Entry next;

    boolean matches(char[] chars2, int offset2, int len2) {
      if (chars.length != len2)
	return false;
      for (int i = 0; i < len2; i++)
	if (chars2[offset2 + i] != chars[i])
	  return false;
      return true;
    }
  }
}
