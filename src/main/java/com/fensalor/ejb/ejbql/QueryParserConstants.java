/*
 * Numbers the token kinds that the EJB-QL token manager puts in each Token, and gives each kind a
 * printable image through tokenImage, whose index is the kind: tokenImage[WHERE] is the quoted
 * text WHERE, and tokenImage[IDENTIFIER] is <IDENTIFIER>.
 */
package com.fensalor.ejb.ejbql;

/**
 * Token kinds of the EJB-QL token manager.
 */
public interface QueryParserConstants {

  int EOF = 0;
  /**
   * Kinds 1 to 5 are the space, tab, newline, carriage return and form feed, which have images but
   * no names, so the keywords begin at 6.
   */
  int AND = 6;
  int AS = 7;
  int ASC = 8;
  int AVG = 9;
  int BETWEEN = 10;
  int COUNT = 11;
  int DESC = 12;
  int DISTINCT = 13;
  int EMPTY = 14;
  int ESCAPE = 15;
  int FALSE = 16;
  int FROM = 17;
  int IN = 18;
  int IS = 19;
  int LIKE = 20;
  int MAX = 21;
  int MIN = 22;
  int MEMBER = 23;
  int NOT = 24;
  int NULL = 25;
  int OBJECT = 26;
  int OF = 27;
  int OR = 28;
  /**
   * ORDER BY is a single token whose image holds the space between the two words.
   */
  int ORDER_BY = 29;
  int SELECT = 30;
  int SUM = 31;
  int TRUE = 32;
  int UNKNOWN = 33;
  int WHERE = 34;
  int LETTER = 35;
  int IDENTIFIER = 36;
  int DIGIT = 37;
  int DIGITS = 38;
  int INTEGER_LITERAL = 39;
  int FLOATING_POINT_LITERAL = 40;
  int EXPONENT = 41;
  int STRING_LITERAL = 42;
  int INPUT_PARAMETER = 43;
  int LPAREN = 44;
  int RPAREN = 45;
  int COMMA = 46;
  int DOT = 47;
  int PLUS = 48;
  int MINUS = 49;
  int TIMES = 50;
  int DIVIDE = 51;
  int EQ = 52;
  int GT = 53;
  int GE = 54;
  int LT = 55;
  int LE = 56;
  int NE = 57;

  /**
   * DEFAULT is a lexical state number, not a token kind; it equals EOF only by value.
   */
  int DEFAULT = 0;

  /**
   * Kept in kind order, so a new kind needs its image inserted at the same index; quoted entries
   * are fixed texts, and angle-bracketed ones are kinds matched by a pattern.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "\"\\f\"",
    "\"AND\"", "\"AS\"", "\"ASC\"", "\"AVG\"", "\"BETWEEN\"", "\"COUNT\"", "\"DESC\"", "\"DISTINCT\"",
    "\"EMPTY\"", "\"ESCAPE\"", "\"FALSE\"", "\"FROM\"", "\"IN\"", "\"IS\"", "\"LIKE\"", "\"MAX\"",
    "\"MIN\"", "\"MEMBER\"", "\"NOT\"", "\"NULL\"", "\"OBJECT\"", "\"OF\"", "\"OR\"", "\"ORDER BY\"",
    "\"SELECT\"", "\"SUM\"", "\"TRUE\"", "\"UNKNOWN\"", "\"WHERE\"",
    "<LETTER>", "<IDENTIFIER>", "<DIGIT>", "<DIGITS>", "<INTEGER_LITERAL>", "<FLOATING_POINT_LITERAL>",
    "<EXPONENT>", "<STRING_LITERAL>", "<INPUT_PARAMETER>",
    "\"(\"", "\")\"", "\",\"", "\".\"", "\"+\"", "\"-\"", "\"*\"", "\"/\"",
    "\"=\"", "\">\"", "\">=\"", "\"<\"", "\"<=\"", "\"<>\"",
  };
}
