package com.fensalor.ejb.ejbql;

/**
 * A character in the query text that starts no token.
 */
public class TokenMgrError extends Error {

   /** A lexical error. */
   static final int LEXICAL_ERROR = 0;

   /** A static token manager was made twice. */
   static final int STATIC_LEXER_ERROR = 1;

   /** A switch to a lexical state that does not exist. */
   static final int INVALID_LEXICAL_STATE = 2;

   /** A loop that would never end. */
   static final int LOOP_DETECTED = 3;

   int errorCode;

   public TokenMgrError(String message, int reason) {
      super(message);
      errorCode = reason;
   }

   public TokenMgrError(boolean EOFSeen, int lexState, int errorLine, int errorColumn,
                        String errorAfter, char curChar, int reason) {
      this("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: " +
           (EOFSeen ? "<EOF> " : ("\"" + escape(String.valueOf(curChar)) + "\"") + " (" + (int)curChar + "), ") +
           "after : \"" + escape(errorAfter) + "\"", reason);
   }

   /** Shows control and non-ASCII characters as escapes. */
   protected static final String escape(String str) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < str.length(); i++) {
         char ch = str.charAt(i);
         switch (ch) {
            case '\b': buf.append("\\b"); break;
            case '\t': buf.append("\\t"); break;
            case '\n': buf.append("\\n"); break;
            case '\f': buf.append("\\f"); break;
            case '\r': buf.append("\\r"); break;
            case '\"': buf.append("\\\""); break;
            case '\'': buf.append("\\\'"); break;
            case '\\': buf.append("\\\\"); break;
            default:
               if (ch < 0x20 || ch > 0x7e) {
                  String s = "0000" + Integer.toString(ch, 16);
                  buf.append("\\u" + s.substring(s.length() - 4));
               } else {
                  buf.append(ch);
               }
         }
      }
      return buf.toString();
   }
}
