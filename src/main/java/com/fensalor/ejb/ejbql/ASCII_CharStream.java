package com.fensalor.ejb.ejbql;

import java.io.IOException;
import java.io.Reader;

/**
 * The characters of a query for the token manager, with the line and column of each. The
 * whole text is read at once: queries are short.
 */
public final class ASCII_CharStream {

  private char[] buffer;
  private int[] bufline;
  private int[] bufcolumn;
  private int length;

  /** Index of the last character read, -1 before the first. */
  private int bufpos = -1;
  private int tokenBegin;

  public ASCII_CharStream(Reader dstream, int startline, int startcolumn) {
    StringBuffer text = new StringBuffer();
    char[] chunk = new char[1024];
    try {
      for (int n; (n = dstream.read(chunk)) > 0; )
        text.append(chunk, 0, n);
    } catch (IOException e) {
      // what was read so far is the query
    }
    length = text.length();
    buffer = new char[length];
    text.getChars(0, length, buffer, 0);
    // one more slot: the position just after the last character
    bufline = new int[length + 1];
    bufcolumn = new int[length + 1];
    int line = startline, column = startcolumn;
    for (int i = 0; i <= length; i++) {
      bufline[i] = line;
      bufcolumn[i] = column;
      if (i == length)
        break;
      char c = buffer[i];
      if (c == '\n' || (c == '\r' && (i + 1 == length || buffer[i + 1] != '\n'))) {
        line++;
        column = 1;
      } else {
        column++;
      }
    }
  }

  /** Starts a new token and returns its first character. */
  public final char BeginToken() throws IOException {
    tokenBegin = bufpos + 1;
    return readChar();
  }

  public final char readChar() throws IOException {
    if (bufpos + 1 >= length) {
      throw new IOException("end of query");
    }
    return buffer[++bufpos];
  }

  /** Steps back over the last amount characters read. */
  public final void backup(int amount) {
    bufpos -= amount;
  }

  /** The characters of the current token. */
  public final String GetImage() {
    return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
  }

  /** The last len characters read. */
  public final char[] GetSuffix(int len) {
    char[] ret = new char[len];
    System.arraycopy(buffer, bufpos - len + 1, ret, 0, len);
    return ret;
  }

  private int at(int pos) {
    return pos < 0 ? 0 : (pos > length ? length : pos);
  }

  public final int getBeginLine() {
    return bufline[at(tokenBegin)];
  }

  public final int getBeginColumn() {
    return bufcolumn[at(tokenBegin)];
  }

  public final int getEndLine() {
    return bufline[at(bufpos)];
  }

  public final int getEndColumn() {
    return bufcolumn[at(bufpos)];
  }
}
