package com.fensalor.ejb.ejbql;

/**
 * A token of the EJB-QL query text.
 */
public class Token {

  /** The kind, one of the QueryParserConstants. */
  public int kind;

  /** Position of the first and the last character of the token. */
  public int beginLine, beginColumn, endLine, endColumn;

  /** The text of the token. */
  public String image;

  /** The next token, once the parser has read it. */
  public Token next;

  /** Unused: the grammar has no special tokens. */
  public Token specialToken;

  public String toString() {
     return image;
  }

  public static final Token newToken(int ofKind) {
     return new Token();
  }
}
