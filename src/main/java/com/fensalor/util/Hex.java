package com.fensalor.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sun.security.util.HexDumpEncoder;

/**
 * Provides convenient methods for converting data to/from hex format.
 */

public class Hex {

  // -- Constructor --

  private Hex() {}

  // -- Conversion to strings --

  /**
   * Converts a byte array into a hexadecimal string. For example, the bytes
   * <code>21 57 -54 -113</code> will be converted to the string
   * "1539CA8F".
   */
  public static String toHexString(byte[] bytes) {
    return toHexString(bytes, 0, bytes.length, 0);
  }

  /**
   * Converts a byte array into a hexadecimal string with a
   * separator character inserted between bytes. For example, using
   * the ',' separator, the bytes <code>21 57 -54 -113</code>
   * will be converted to the string "15,39,CA,8F".
   */
  public static String toHexString(byte[] bytes, int separator) {
    return toHexString(bytes, 0, bytes.length, separator);
  }

  /**
   * Converts a subarray of a byte array into a hexadecimal string.
   *
   * @param offset the offset of the first byte to convert.
   * @param length the number of bytes to convert.
   */
  public static String toHexString(byte[] bytes, int offset, int length) {
    return toHexString(bytes, offset, length, 0);
  }

  /**
   * Converts a subarray of a byte array into a hexadecimal string
   * with a separator character inserted between bytes.
   *
   * @param offset the offset of the first byte to convert.
   * @param length the number of bytes to convert.
   */
  public static String toHexString(byte[] bytes, int offset, int length, int separator) {
    // Each byte takes two digits, with a separator between bytes but not after the last one. For
    // example, 4 bytes with ',' give 4*3-1 = 11 chars. Zero length gives 0 rather than -1. A
    // separator of 0 means no separator, so NUL can never be used as one.
    int len = (separator == 0 || length == 0) ? (length * 2) : (length * 3 - 1);
    char[] result = new char[len];
    int pos = 0;
    for (int idx = offset; idx < offset + length; idx++) {
      byte b = bytes[idx];
      // The byte is sign-extended before the shift, and & 0xf keeps just one nibble. For example,
      // -54 gives 0xC and 0xA, that is "CA".
      result[pos++] = hexDigits[(b >>> 4) & 0xf];
      result[pos++] = hexDigits[b & 0xf];
      // The pos < len test stops a separator from following the last byte.
      if (separator != 0 && pos < len)
        result[pos++] = (char)separator;
    }
    return new String(result);
  }

  /**
   * Converts a short array into a hexadecimal string.
   */
  public static String toHexString(short[] shorts) {
    return toHexString(shorts, 0, shorts.length, 0);
  }

  /**
   * Converts a short array into a hexadecimal string with a separator
   * character inserted between shorts.
   */
  public static String toHexString(short[] shorts, int separator) {
    return toHexString(shorts, 0, shorts.length, separator);
  }

  /**
   * Converts a subarray of a short array into a hexadecimal string.
   *
   * @param offset the offset of the first short to convert.
   * @param length the number of shorts to convert.
   */
  public static String toHexString(short[] shorts, int offset, int length) {
    return toHexString(shorts, offset, length, 0);
  }

  /**
   * Converts a subarray of a short array into a hexadecimal string
   * with a separator character inserted between shorts.
   *
   * @param offset the offset of the first short to convert.
   * @param length the number of shorts to convert.
   */
  public static String toHexString(short[] shorts, int offset, int length, int separator) {
    // Each short takes four digits, plus one separator between shorts.
    int len = (separator == 0 || length == 0) ? (length * 4) : (length * 5 - 1);
    char[] result = new char[len];
    int pos = 0;
    for (int idx = offset; idx < offset + length; idx++) {
      short s = shorts[idx];
      result[pos++] = hexDigits[(s >>> 12) & 0xf];
      result[pos++] = hexDigits[(s >>> 8) & 0xf];
      result[pos++] = hexDigits[(s >>> 4) & 0xf];
      result[pos++] = hexDigits[s & 0xf];
      if (separator != 0 && pos < len)
        result[pos++] = (char)separator;
    }
    return new String(result);
  }

  /**
   * Converts an int array into a hexadecimal string.
   */
  public static String toHexString(int[] ints) {
    return toHexString(ints, 0, ints.length, 0);
  }

  /**
   * Converts an int array into a hexadecimal string with a separator
   * character inserted between ints.
   */
  public static String toHexString(int[] ints, int separator) {
    return toHexString(ints, 0, ints.length, separator);
  }

  /**
   * Converts a subarray of an int array into a hexadecimal string.
   *
   * @param offset the offset of the first int to convert.
   * @param length the number of ints to convert.
   */
  public static String toHexString(int[] ints, int offset, int length) {
    return toHexString(ints, offset, length, 0);
  }

  /**
   * Converts a subarray of an int array into a hexadecimal string
   * with a separator character inserted between ints.
   *
   * @param offset the offset of the first int to convert.
   * @param length the number of ints to convert.
   */
  public static String toHexString(int[] ints, int offset, int length, int separator) {
    // Each int takes eight digits, plus one separator between ints.
    int len = (separator == 0 || length == 0) ? (length * 8) : (length * 9 - 1);
    char[] result = new char[len];
    int pos = 0;
    for (int idx = offset; idx < offset + length; idx++) {
      int i = ints[idx];
      result[pos++] = hexDigits[(i >>> 28) & 0xf];
      result[pos++] = hexDigits[(i >>> 24) & 0xf];
      result[pos++] = hexDigits[(i >>> 20) & 0xf];
      result[pos++] = hexDigits[(i >>> 16) & 0xf];
      result[pos++] = hexDigits[(i >>> 12) & 0xf];
      result[pos++] = hexDigits[(i >>> 8) & 0xf];
      result[pos++] = hexDigits[(i >>> 4) & 0xf];
      result[pos++] = hexDigits[i & 0xf];
      if (separator != 0 && pos < len)
        result[pos++] = (char)separator;
    }
    return new String(result);
  }

  /**
   * Converts a long array into a hexadecimal string.
   */
  public static String toHexString(long[] longs) {
    return toHexString(longs, 0, longs.length, 0);
  }

  /**
   * Converts a long array into a hexadecimal string with a separator
   * character inserted between longs.
   */
  public static String toHexString(long[] longs, int separator) {
    return toHexString(longs, 0, longs.length, separator);
  }

  /**
   * Converts a subarray of an long array into a hexadecimal string.
   *
   * @param offset the offset of the first long to convert.
   * @param length the number of longs to convert.
   */
  public static String toHexString(long[] longs, int offset, int length) {
    return toHexString(longs, offset, length, 0);
  }

  /**
   * Converts a subarray of an long array into a hexadecimal string
   * with a separator character inserted between longs.
   *
   * @param offset the offset of the first long to convert.
   * @param length the number of longs to convert.
   */
  public static String toHexString(long[] longs, int offset, int length, int separator) {
    // Each long takes sixteen digits, plus one separator between longs.
    int len = (separator == 0 || length == 0) ? (length * 16) : (length * 17 - 1);
    char[] result = new char[len];
    int pos = 0;
    for (int idx = offset; idx < offset + length; idx++) {
      long i = longs[idx];
      // Shifting is done on the long before the cast to int, so the high nibbles are kept.
      result[pos++] = hexDigits[((int)(i >>> 60)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 56)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 52)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 48)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 44)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 40)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 36)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 32)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 28)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 24)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 20)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 16)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 12)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 8)) & 0xf];
      result[pos++] = hexDigits[((int)(i >>> 4)) & 0xf];
      result[pos++] = hexDigits[((int)i) & 0xf];
      if (separator != 0 && pos < len)
        result[pos++] = (char)separator;
    }
    return new String(result);
  }

  /**
   * Converts a <i>byte</i> (or short, or int) value into a hexadecimal string.
   * The string does not have a <tt>0x</tt> prefix.
   * Only the low-order 8 bits are converted. High-order bits are ignored.
   */
  public static String byteToHexString(int i) {
    // Bits above the low 8 are dropped. For example, 0x1FF gives "FF".
    char[] result = new char[2];
    result[0] = hexDigits[(i >>> 4) & 0xf];
    result[1] = hexDigits[i & 0xf];
    return new String(result);
  }

  /**
   * Converts a <i>short</i> value into a hexadecimal string.
   * The string does not have a <tt>0x</tt> prefix.
   */
  public static String shortToHexString(short s) {
    char[] result = new char[4];
    result[0] = hexDigits[(s >>> 12) & 0xf];
    result[1] = hexDigits[(s >>> 8) & 0xf];
    result[2] = hexDigits[(s >>> 4) & 0xf];
    result[3] = hexDigits[s & 0xf];
    return new String(result);
  }

  /**
   * Converts an <i>int</i> value into a hexadecimal string.
   * The string does not have a <tt>0x</tt> prefix.
   */
  public static String intToHexString(int i) {
    char[] result = new char[8];
    result[0] = hexDigits[(i >>> 28) & 0xf];
    result[1] = hexDigits[(i >>> 24) & 0xf];
    result[2] = hexDigits[(i >>> 20) & 0xf];
    result[3] = hexDigits[(i >>> 16) & 0xf];
    result[4] = hexDigits[(i >>> 12) & 0xf];
    result[5] = hexDigits[(i >>> 8) & 0xf];
    result[6] = hexDigits[(i >>> 4) & 0xf];
    result[7] = hexDigits[i & 0xf];
    return new String(result);
  }

  /**
   * Converts a <i>long</i> value into a hexadecimal string.
   * The string does not have a <tt>0x</tt> prefix.
   */
  public static String longToHexString(long l) {
    char[] result = new char[16];
    result[0] = hexDigits[((int)(l >>> 60)) & 0xf];
    result[1] = hexDigits[((int)(l >>> 56)) & 0xf];
    result[2] = hexDigits[((int)(l >>> 52)) & 0xf];
    result[3] = hexDigits[((int)(l >>> 48)) & 0xf];
    result[4] = hexDigits[((int)(l >>> 44)) & 0xf];
    result[5] = hexDigits[((int)(l >>> 40)) & 0xf];
    result[6] = hexDigits[((int)(l >>> 36)) & 0xf];
    result[7] = hexDigits[((int)(l >>> 32)) & 0xf];
    result[8] = hexDigits[((int)(l >>> 28)) & 0xf];
    result[9] = hexDigits[((int)(l >>> 24)) & 0xf];
    result[10] = hexDigits[((int)(l >>> 20)) & 0xf];
    result[11] = hexDigits[((int)(l >>> 16)) & 0xf];
    result[12] = hexDigits[((int)(l >>> 12)) & 0xf];
    result[13] = hexDigits[((int)(l >>> 8)) & 0xf];
    result[14] = hexDigits[((int)(l >>> 4)) & 0xf];
    result[15] = hexDigits[((int)l) & 0xf];
    return new String(result);
  }

  // -- Conversion from strings --

  /**
   * Converts a hexadecimal string into a byte array. For example, the
   * string "1539ca8f" will be converted to the bytes
   * <code>21 57 -54 -113</code>.
   */
  public static byte[] fromHexString(String s) {
    int len = s.length();
    // An odd-length string makes its first digit a byte on its own. For example, "abc" gives 0x0A,
    // 0xBC.
    byte[] result = new byte[(len + 1) / 2];
    int i = 0, j = 0;
    if ((len % 2) == 1)
      result[j++] = (byte)hexDigitValue(s.charAt(i++));
    while (i < len)
      result[j++] = (byte)((hexDigitValue(s.charAt(i++)) << 4) | hexDigitValue(s.charAt(i++)));
    return result;
  }

  // -- Utility functions --

  private static final char[] hexDigits = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  /**
   * Returns the value of a hex digit.
   */
  private static int hexDigitValue(char c) {
    // Both upper and lower case digits are accepted. Any other character throws
    // IllegalArgumentException.
    if (c >= '0' && c <= '9')
      return c - '0';
    if (c >= 'a' && c <= 'f')
      return c - 'a' + 10;
    if (c >= 'A' && c <= 'F')
      return c - 'A' + 10;

    throw new IllegalArgumentException("invalid hex digit '" + c + "'");
  }

  /**
   * Dumps a byte array and its ASCII equivalent to stdout.
   */
  public static void hexDump(byte[] bytes) {
    try {
      // An IOException while writing to System.out is dropped.
      hexDump(bytes, System.out);
    }
    catch (IOException ignored) {}
  }

  /**
   * Dumps a subarray of a byte array and its ASCII equivalent to stdout.
   *
   * @param offset the offset of the first byte to convert.
   * @param length the number of bytes to convert.
   */
  public static void hexDump(byte[] bytes, int offset, int length) {
    try {
      hexDump(bytes, offset, length, System.out);
    }
    catch (IOException ignored) {}
  }

  /**
   * Dumps a byte array and its ASCII equivalent to a given output stream.
   */
  public static void hexDump(byte[] bytes, OutputStream out) throws IOException {
    // HexDumpEncoder is a sun.security.util class inside the JDK, not part of the public API.
    new HexDumpEncoder().encodeBuffer(bytes, out);
  }

  /**
   * Dumps a subarray of a byte array and its ASCII equivalent to a
   * given output stream.
   *
   * @param offset the offset of the first byte to convert.
   * @param length the number of bytes to convert.
   */
  public static void hexDump(byte[] bytes, int offset, int length, OutputStream out) throws IOException {
    new HexDumpEncoder().encodeBuffer(new ByteArrayInputStream(bytes, offset, length), out);
  }

  /**
   * Dumps data from an input stream and its ASCII equivalent
   * to a given output stream.
   */
  public static void hexDump(InputStream in, OutputStream out) throws IOException {
    new HexDumpEncoder().encodeBuffer(in, out);
  }

  /**
   * Dumps the contents of the given file, or of stdin if none is given,
   * to stdout in Hex.
   */
  public static void main(String[] args) throws IOException {
    InputStream in;
    // With no argument the dump reads stdin until end of stream.
    if (args.length == 0)
      in = System.in;
    else
      in = new FileInputStream(args[0]);
    hexDump(in, System.out);
  }
}
