/*
 * Splits query text from an ASCII_CharStream into Token objects, one per getNextToken call, and
 * skips the whitespace kinds 1 to 5 internally. Each scan first walks a chain of
 * jjMoveStringLiteralDfaN_0 methods that follow keywords and operators one character at a time,
 * carrying a bit mask of the kinds still possible. Every path through that chain ends in
 * jjMoveNfa_0, which rescans from the token start with a table-driven automaton for identifiers,
 * numbers, quoted text and parameters. jjMoveNfa_0 keeps the longer of the two matches, or the
 * lower kind on a tie, so a keyword beats an identifier with the same spelling. Both matchers
 * share curChar, jjmatchedKind and jjmatchedPos, which getNextToken resets before each scan.
 */
package com.fensalor.ejb.ejbql;

import java.io.IOException;

/**
 * All scan state lives in instance fields, so one instance serves one stream at a time, and
 * concurrent calls on the same instance would overwrite each other's progress.
 */
public
class QueryParserTokenManager implements QueryParserConstants
{
  /**
   * Four 64-bit words cover the 256 values of a character's low byte; words 2 and 3 are all ones,
   * so only low bytes 128 to 255 pass the non-ASCII test in jjMoveNfa_0.
   */
  static final long[] jjbitVec0 = {
    0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL
  };
  /**
   * Flat list of NFA successor states; jjAddStates and jjCheckNAddStates take an inclusive index
   * range into it. For example, range 9 to 11 yields states 20, 22 and 23, which are the states
   * inside a single-quoted literal.
   */
  static final int[] jjnextStates = {
    27, 28, 29, 30, 35, 36, 39, 40, 18, 20, 22, 23, 1, 3, 14, 15,
    18, 31, 32, 18, 39, 40, 18, 11, 12, 16, 17, 33, 34, 37, 38, 41,
    42,
  };
  /**
   * Indexed by token kind; a non-null entry is the fixed text of that kind, so jjFillToken uses it
   * instead of copying from the stream, while null entries (identifiers, numbers, keywords in any
   * letter case) take their text from the input.
   */
  static final public String[] jjstrLiteralImages = {
    "",
    null, null, null, null, null, null, null,
    null, null, null, null, null, null, null,
    null, null, null, null, null, null, null,
    null, null, null, null, null, null, null,
    null, null, null, null, null, null, null,
    null, null, null, null, null, null, null,
    null, "(", ")", ",", ".", "+", "-",
    "*", "/", "=", ">", ">=", "<", "<=", "<>",
  };
  /**
   * Only one lexical state exists, which is why SwitchTo accepts nothing but 0.
   */
  static final public String[] lexStateNames = {
    "DEFAULT",
  };
  /**
   * Bit k of word k>>6 is set when kind k is returned to the caller; kinds whose bit is clear are
   * consumed and scanning restarts. Here kinds 1 to 5 are clear, so whitespace never reaches the
   * parser.
   */
  static final long[] jjtoToken = {
    0x3fffd97ffffffc1L,
  };
  /**
   * Marks kinds 1 to 5 as skipped; getNextToken decides by jjtoToken alone, so this table only
   * mirrors that choice.
   */
  static final long[] jjtoSkip = {
    0x3eL,
  };
/**
 * Source of characters; every read, backup and image request in this class goes through it, and
 * ReInit can replace it.
 */
private ASCII_CharStream input_stream;
/**
 * Per-state stamp of the last round in which the state was queued, letting jjCheckNAdd drop
 * duplicates without clearing a set each round; one slot per NFA state, 43 in all.
 */
private final int[] jjrounds = new int[43];
/**
 * Two halves of 43 slots each: one half holds the states active for the current character while
 * the other collects the states for the next, and the halves swap after every character.
 */
private final int[] jjstateSet = new int[86];
/**
 * Accumulates the text of a token that needs a lexical action; getNextToken sets it to null before
 * each scan so TokenLexicalActions starts afresh.
 */
StringBuffer image;
/**
 * Length of text already placed in image before the current match; reset to 0 per token, so
 * GetSuffix in TokenLexicalActions requests exactly the matched length.
 */
int jjimageLen;
/**
 * Set by TokenLexicalActions to the matched length, jjmatchedPos + 1.
 */
int lengthOfMatch;
/**
 * Most recent character read; the DFA methods switch on it and the NFA begins from it after a
 * rewind.
 */
protected char curChar;
/**
 * Only 0 is legal, enforced by SwitchTo; ReInit restores defaultLexState.
 */
int curLexState = 0;
int defaultLexState = 0;
/**
 * Write index into jjstateSet for the half being filled in the current NFA round.
 */
int jjnewStateCnt;
/**
 * Round number compared against jjrounds; bumped once per character in jjMoveNfa_0 and reset by
 * ReInitRounds before it could overflow.
 */
int jjround;
/**
 * Index, counted from 0 at the token start, of the last character of the best match so far; 0 for
 * a one-character match.
 */
int jjmatchedPos;
/**
 * Best kind found so far; 0x7fffffff means no match, which getNextToken turns into a
 * TokenMgrError.
 */
int jjmatchedKind;

  /**
   * Records a match ending at pos and returns pos + 1, the count of characters consumed, matching
   * the return convention of the other scan methods.
   */
  final private int jjStopAtPos(int pos, int kind)
  {
     jjmatchedKind = kind;
     jjmatchedPos = pos;
     return pos + 1;
  }
  /**
   * Handles the first character of a token, already placed in curChar by BeginToken. One-character
   * operators and whitespace record their kind and go straight to the NFA, which may still find
   * something longer; letters that can begin a keyword pass the mask of those keywords to the next
   * step; anything else goes to the NFA alone.
   */
  final private int jjMoveStringLiteralDfa0_0()
  {
     switch(curChar)
     {
        // Whitespace sets kinds 1 to 5 at position 0; the NFA has no transition for these from
        // state 7, so the one-character match stands and getNextToken skips it.
        case 9:
           jjmatchedKind = 2;
           return jjMoveNfa_0(7, 0);
        case 10:
           jjmatchedKind = 3;
           return jjMoveNfa_0(7, 0);
        case 12:
           jjmatchedKind = 5;
           return jjMoveNfa_0(7, 0);
        case 13:
           jjmatchedKind = 4;
           return jjMoveNfa_0(7, 0);
        case 32:
           jjmatchedKind = 1;
           return jjMoveNfa_0(7, 0);
        // The NFA still runs after a one-character operator because some of them start longer
        // tokens: for ".5", kind 47 is set here at position 0, then the NFA reaches kind 40 at
        // position 1 and wins by length.
        case 40:
           jjmatchedKind = 44;
           return jjMoveNfa_0(7, 0);
        case 41:
           jjmatchedKind = 45;
           return jjMoveNfa_0(7, 0);
        case 42:
           jjmatchedKind = 50;
           return jjMoveNfa_0(7, 0);
        case 43:
           jjmatchedKind = 48;
           return jjMoveNfa_0(7, 0);
        case 44:
           jjmatchedKind = 46;
           return jjMoveNfa_0(7, 0);
        case 45:
           jjmatchedKind = 49;
           return jjMoveNfa_0(7, 0);
        case 46:
           jjmatchedKind = 47;
           return jjMoveNfa_0(7, 0);
        case 47:
           jjmatchedKind = 51;
           return jjMoveNfa_0(7, 0);
        // '<' is kind 55 by itself, but the mask keeps bits 56 and 57 alive so a following '=' or
        // '>' can extend it to "<=" or "<>".
        case 60:
           jjmatchedKind = 55;
           return jjMoveStringLiteralDfa1_0(0x300000000000000L);
        case 61:
           jjmatchedKind = 52;
           return jjMoveNfa_0(7, 0);
        // Keeps bit 54 alive so a following '=' turns ">" into ">=".
        case 62:
           jjmatchedKind = 53;
           return jjMoveStringLiteralDfa1_0(0x40000000000000L);
        // Each mask holds one bit per keyword kind that begins with this letter; 0x3c0 is bits 6
        // to 9, the four keywords starting with 'A'. No kind is recorded yet because no keyword is
        // a single letter.
        case 65:
           return jjMoveStringLiteralDfa1_0(0x3c0L);
        case 66:
           return jjMoveStringLiteralDfa1_0(0x400L);
        case 67:
           return jjMoveStringLiteralDfa1_0(0x800L);
        case 68:
           return jjMoveStringLiteralDfa1_0(0x3000L);
        case 69:
           return jjMoveStringLiteralDfa1_0(0xc000L);
        case 70:
           return jjMoveStringLiteralDfa1_0(0x30000L);
        case 73:
           return jjMoveStringLiteralDfa1_0(0xc0000L);
        case 76:
           return jjMoveStringLiteralDfa1_0(0x100000L);
        case 77:
           return jjMoveStringLiteralDfa1_0(0xe00000L);
        case 78:
           return jjMoveStringLiteralDfa1_0(0x3000000L);
        case 79:
           return jjMoveStringLiteralDfa1_0(0x1c000000L);
        case 83:
           return jjMoveStringLiteralDfa1_0(0xc0000000L);
        case 84:
           return jjMoveStringLiteralDfa1_0(0x100000000L);
        case 85:
           return jjMoveStringLiteralDfa1_0(0x200000000L);
        case 87:
           return jjMoveStringLiteralDfa1_0(0x400000000L);
        // Lower-case letters repeat the upper-case cases with identical masks, so keywords match
        // in any mix of cases.
        case 97:
           return jjMoveStringLiteralDfa1_0(0x3c0L);
        case 98:
           return jjMoveStringLiteralDfa1_0(0x400L);
        case 99:
           return jjMoveStringLiteralDfa1_0(0x800L);
        case 100:
           return jjMoveStringLiteralDfa1_0(0x3000L);
        case 101:
           return jjMoveStringLiteralDfa1_0(0xc000L);
        case 102:
           return jjMoveStringLiteralDfa1_0(0x30000L);
        case 105:
           return jjMoveStringLiteralDfa1_0(0xc0000L);
        case 108:
           return jjMoveStringLiteralDfa1_0(0x100000L);
        case 109:
           return jjMoveStringLiteralDfa1_0(0xe00000L);
        case 110:
           return jjMoveStringLiteralDfa1_0(0x3000000L);
        case 111:
           return jjMoveStringLiteralDfa1_0(0x1c000000L);
        case 115:
           return jjMoveStringLiteralDfa1_0(0xc0000000L);
        case 116:
           return jjMoveStringLiteralDfa1_0(0x100000000L);
        case 117:
           return jjMoveStringLiteralDfa1_0(0x200000000L);
        case 119:
           return jjMoveStringLiteralDfa1_0(0x400000000L);
        // No keyword or operator starts with this character; jjmatchedKind is still 0x7fffffff, so
        // only an NFA match can produce a token.
        default :
           return jjMoveNfa_0(7, 0);
     }
  }
  /**
   * Second character of the keyword and operator trie. A case either completes a kind whose bit is
   * still in active, recording it at position 1, or narrows to the kinds continuing with this
   * letter; whatever happens, the NFA is consulted before returning.
   */
  final private int jjMoveStringLiteralDfa1_0(long active)
  {
     // Reaching end of input here is not an error: the NFA is run over the single character
     // already read, with any kind recorded by the first step left in place.
     try { curChar = input_stream.readChar(); }
     catch(IOException e) {
        return jjMoveNfa_0(7, 0);
     }
     switch(curChar)
     {
        // The bit-54 test must come before the bit-56 test only in form; the two bits come from
        // different first characters ('>' and '<'), so at most one can be set.
        case 61:
           if ((active & 0x40000000000000L) != 0L)
           {
              jjmatchedKind = 54;
              jjmatchedPos = 1;
           }
           else if ((active & 0x100000000000000L) != 0L)
           {
              jjmatchedKind = 56;
              jjmatchedPos = 1;
           }
           break;
        // Only "<" carries bit 57, so after any other first character a '>' changes nothing and
        // the NFA decides.
        case 62:
           if ((active & 0x200000000000000L) != 0L)
           {
              jjmatchedKind = 57;
              jjmatchedPos = 1;
           }
           break;
        case 65:
           return jjMoveStringLiteralDfa2_0(active, 0x210000L);
        case 66:
           return jjMoveStringLiteralDfa2_0(active, 0x4000000L);
        case 69:
           return jjMoveStringLiteralDfa2_0(active, 0x40801400L);
        case 70:
           if ((active & 0x8000000L) != 0L)
           {
              jjmatchedKind = 27;
              jjmatchedPos = 1;
           }
           break;
        case 72:
           return jjMoveStringLiteralDfa2_0(active, 0x400000000L);
        case 73:
           return jjMoveStringLiteralDfa2_0(active, 0x502000L);
        case 77:
           return jjMoveStringLiteralDfa2_0(active, 0x4000L);
        // A two-letter keyword can match here and still keep longer keywords alive; the longer
        // path overwrites jjmatchedKind and jjmatchedPos only if it actually completes.
        case 78:
           if ((active & 0x40000L) != 0L)
           {
              jjmatchedKind = 18;
              jjmatchedPos = 1;
           }
           return jjMoveStringLiteralDfa2_0(active, 0x200000040L);
        case 79:
           return jjMoveStringLiteralDfa2_0(active, 0x1000800L);
        case 82:
           if ((active & 0x10000000L) != 0L)
           {
              jjmatchedKind = 28;
              jjmatchedPos = 1;
           }
           return jjMoveStringLiteralDfa2_0(active, 0x100020000L);
        case 83:
           // Bits 7 and 19 come from different first letters, so the else-if never hides a match.
           if ((active & 0x80L) != 0L)
           {
              jjmatchedKind = 7;
              jjmatchedPos = 1;
           }
           else if ((active & 0x80000L) != 0L)
           {
              jjmatchedKind = 19;
              jjmatchedPos = 1;
           }
           return jjMoveStringLiteralDfa2_0(active, 0x8100L);
        case 85:
           return jjMoveStringLiteralDfa2_0(active, 0x82000000L);
        case 86:
           return jjMoveStringLiteralDfa2_0(active, 0x200L);
        case 97:
           return jjMoveStringLiteralDfa2_0(active, 0x210000L);
        case 98:
           return jjMoveStringLiteralDfa2_0(active, 0x4000000L);
        case 101:
           return jjMoveStringLiteralDfa2_0(active, 0x40801400L);
        case 102:
           if ((active & 0x8000000L) != 0L)
           {
              jjmatchedKind = 27;
              jjmatchedPos = 1;
           }
           break;
        case 104:
           return jjMoveStringLiteralDfa2_0(active, 0x400000000L);
        case 105:
           return jjMoveStringLiteralDfa2_0(active, 0x502000L);
        case 109:
           return jjMoveStringLiteralDfa2_0(active, 0x4000L);
        case 110:
           if ((active & 0x40000L) != 0L)
           {
              jjmatchedKind = 18;
              jjmatchedPos = 1;
           }
           return jjMoveStringLiteralDfa2_0(active, 0x200000040L);
        case 111:
           return jjMoveStringLiteralDfa2_0(active, 0x1000800L);
        case 114:
           if ((active & 0x10000000L) != 0L)
           {
              jjmatchedKind = 28;
              jjmatchedPos = 1;
           }
           return jjMoveStringLiteralDfa2_0(active, 0x100020000L);
        case 115:
           if ((active & 0x80L) != 0L)
           {
              jjmatchedKind = 7;
              jjmatchedPos = 1;
           }
           else if ((active & 0x80000L) != 0L)
           {
              jjmatchedKind = 19;
              jjmatchedPos = 1;
           }
           return jjMoveStringLiteralDfa2_0(active, 0x8100L);
        case 117:
           return jjMoveStringLiteralDfa2_0(active, 0x82000000L);
        case 118:
           return jjMoveStringLiteralDfa2_0(active, 0x200L);
        default :
           break;
     }
     // No keyword continues with this character; the NFA rescans the two characters read so far
     // and may find an identifier or number.
     return jjMoveNfa_0(7, 1);
  }
  /**
   * Third trie step and the pattern for every deeper step: old0 holds the kinds that survived so
   * far, active0 the kinds that can continue with the character just read, and their intersection
   * decides whether scanning goes on.
   */
  final private int jjMoveStringLiteralDfa2_0(long old0, long active0)
  {
     // Empty intersection means no keyword has this prefix, so the step ends without reading
     // further and the NFA takes over from the characters consumed so far.
     if (((active0 &= old0)) == 0L)
        return jjMoveNfa_0(7, 1);
     // Each step reads exactly one more character before switching, so position n corresponds to
     // the (n+1)th character of the token.
     try { curChar = input_stream.readChar(); }
     catch(IOException e) {
        return jjMoveNfa_0(7, 1);
     }
     switch(curChar)
     {
        case 67:
           if ((active0 & 0x100L) != 0L)
           {
              jjmatchedKind = 8;
              jjmatchedPos = 2;
           }
           return jjMoveStringLiteralDfa3_0(active0, 0x8000L);
        // Worked case "AND": 'A' leaves bits 6 to 9, 'N' narrows to bit 6 through the 0x200000040
        // mask, and 'D' here records kind 6 at position 2; the NFA then finds identifier kind 36
        // at the same position, and the tie goes to the lower kind 6.
        case 68:
           if ((active0 & 0x40L) != 0L)
           {
              jjmatchedKind = 6;
              jjmatchedPos = 2;
           }
           break;
        case 69:
           return jjMoveStringLiteralDfa3_0(active0, 0x400000000L);
        case 71:
           if ((active0 & 0x200L) != 0L)
           {
              jjmatchedKind = 9;
              jjmatchedPos = 2;
           }
           break;
        case 74:
           return jjMoveStringLiteralDfa3_0(active0, 0x4000000L);
        case 75:
           return jjMoveStringLiteralDfa3_0(active0, 0x200100000L);
        case 76:
           return jjMoveStringLiteralDfa3_0(active0, 0x42010000L);
        case 77:
           if ((active0 & 0x80000000L) != 0L)
           {
              jjmatchedKind = 31;
              jjmatchedPos = 2;
           }
           return jjMoveStringLiteralDfa3_0(active0, 0x800000L);
        case 78:
           if ((active0 & 0x400000L) != 0L)
           {
              jjmatchedKind = 22;
              jjmatchedPos = 2;
           }
           break;
        case 79:
           return jjMoveStringLiteralDfa3_0(active0, 0x20000L);
        case 80:
           return jjMoveStringLiteralDfa3_0(active0, 0x4000L);
        case 83:
           return jjMoveStringLiteralDfa3_0(active0, 0x3000L);
        case 84:
           if ((active0 & 0x1000000L) != 0L)
           {
              jjmatchedKind = 24;
              jjmatchedPos = 2;
           }
           return jjMoveStringLiteralDfa3_0(active0, 0x400L);
        case 85:
           return jjMoveStringLiteralDfa3_0(active0, 0x100000800L);
        case 88:
           if ((active0 & 0x200000L) != 0L)
           {
              jjmatchedKind = 21;
              jjmatchedPos = 2;
           }
           break;
        case 99:
           if ((active0 & 0x100L) != 0L)
           {
              jjmatchedKind = 8;
              jjmatchedPos = 2;
           }
           return jjMoveStringLiteralDfa3_0(active0, 0x8000L);
        case 100:
           if ((active0 & 0x40L) != 0L)
           {
              jjmatchedKind = 6;
              jjmatchedPos = 2;
           }
           break;
        case 101:
           return jjMoveStringLiteralDfa3_0(active0, 0x400000000L);
        case 103:
           if ((active0 & 0x200L) != 0L)
           {
              jjmatchedKind = 9;
              jjmatchedPos = 2;
           }
           break;
        case 106:
           return jjMoveStringLiteralDfa3_0(active0, 0x4000000L);
        case 107:
           return jjMoveStringLiteralDfa3_0(active0, 0x200100000L);
        case 108:
           return jjMoveStringLiteralDfa3_0(active0, 0x42010000L);
        case 109:
           if ((active0 & 0x80000000L) != 0L)
           {
              jjmatchedKind = 31;
              jjmatchedPos = 2;
           }
           return jjMoveStringLiteralDfa3_0(active0, 0x800000L);
        case 110:
           if ((active0 & 0x400000L) != 0L)
           {
              jjmatchedKind = 22;
              jjmatchedPos = 2;
           }
           break;
        case 111:
           return jjMoveStringLiteralDfa3_0(active0, 0x20000L);
        case 112:
           return jjMoveStringLiteralDfa3_0(active0, 0x4000L);
        case 115:
           return jjMoveStringLiteralDfa3_0(active0, 0x3000L);
        case 116:
           if ((active0 & 0x1000000L) != 0L)
           {
              jjmatchedKind = 24;
              jjmatchedPos = 2;
           }
           return jjMoveStringLiteralDfa3_0(active0, 0x400L);
        case 117:
           return jjMoveStringLiteralDfa3_0(active0, 0x100000800L);
        case 120:
           if ((active0 & 0x200000L) != 0L)
           {
              jjmatchedKind = 21;
              jjmatchedPos = 2;
           }
           break;
        default :
           break;
     }
     return jjMoveNfa_0(7, 2);
  }
  /**
   * Fourth trie step; it follows the same intersect, read and switch pattern, recording completed
   * keywords at position 3.
   */
  final private int jjMoveStringLiteralDfa3_0(long old0, long active0)
  {
     if (((active0 &= old0)) == 0L)
        return jjMoveNfa_0(7, 2);
     try { curChar = input_stream.readChar(); }
     catch(IOException e) {
        return jjMoveNfa_0(7, 2);
     }
     switch(curChar)
     {
        case 65:
           return jjMoveStringLiteralDfa4_0(active0, 0x8000L);
        case 66:
           return jjMoveStringLiteralDfa4_0(active0, 0x800000L);
        case 67:
           if ((active0 & 0x1000L) != 0L)
           {
              jjmatchedKind = 12;
              jjmatchedPos = 3;
           }
           break;
        // Two keywords can complete on this letter; their bits come from different prefixes, so at
        // most one test succeeds, and the call continues for longer keywords in the same bit set.
        case 69:
           if ((active0 & 0x100000L) != 0L)
           {
              jjmatchedKind = 20;
              jjmatchedPos = 3;
           }
           else if ((active0 & 0x100000000L) != 0L)
           {
              jjmatchedKind = 32;
              jjmatchedPos = 3;
           }
           return jjMoveStringLiteralDfa4_0(active0, 0x44000000L);
        case 76:
           if ((active0 & 0x2000000L) != 0L)
           {
              jjmatchedKind = 25;
              jjmatchedPos = 3;
           }
           break;
        case 77:
           if ((active0 & 0x20000L) != 0L)
           {
              jjmatchedKind = 17;
              jjmatchedPos = 3;
           }
           break;
        case 78:
           return jjMoveStringLiteralDfa4_0(active0, 0x200000800L);
        case 82:
           return jjMoveStringLiteralDfa4_0(active0, 0x400000000L);
        case 83:
           return jjMoveStringLiteralDfa4_0(active0, 0x10000L);
        case 84:
           return jjMoveStringLiteralDfa4_0(active0, 0x6000L);
        case 87:
           return jjMoveStringLiteralDfa4_0(active0, 0x400L);
        case 97:
           return jjMoveStringLiteralDfa4_0(active0, 0x8000L);
        case 98:
           return jjMoveStringLiteralDfa4_0(active0, 0x800000L);
        case 99:
           if ((active0 & 0x1000L) != 0L)
           {
              jjmatchedKind = 12;
              jjmatchedPos = 3;
           }
           break;
        case 101:
           if ((active0 & 0x100000L) != 0L)
           {
              jjmatchedKind = 20;
              jjmatchedPos = 3;
           }
           else if ((active0 & 0x100000000L) != 0L)
           {
              jjmatchedKind = 32;
              jjmatchedPos = 3;
           }
           return jjMoveStringLiteralDfa4_0(active0, 0x44000000L);
        case 108:
           if ((active0 & 0x2000000L) != 0L)
           {
              jjmatchedKind = 25;
              jjmatchedPos = 3;
           }
           break;
        case 109:
           if ((active0 & 0x20000L) != 0L)
           {
              jjmatchedKind = 17;
              jjmatchedPos = 3;
           }
           break;
        case 110:
           return jjMoveStringLiteralDfa4_0(active0, 0x200000800L);
        case 114:
           return jjMoveStringLiteralDfa4_0(active0, 0x400000000L);
        case 115:
           return jjMoveStringLiteralDfa4_0(active0, 0x10000L);
        case 116:
           return jjMoveStringLiteralDfa4_0(active0, 0x6000L);
        case 119:
           return jjMoveStringLiteralDfa4_0(active0, 0x400L);
        default :
           break;
     }
     return jjMoveNfa_0(7, 3);
  }
  /**
   * Fifth trie step, recording completions at position 4.
   */
  final private int jjMoveStringLiteralDfa4_0(long old0, long active0)
  {
     if (((active0 &= old0)) == 0L)
        return jjMoveNfa_0(7, 3);
     try { curChar = input_stream.readChar(); }
     catch(IOException e) {
        return jjMoveNfa_0(7, 3);
     }
     switch(curChar)
     {
        case 67:
           return jjMoveStringLiteralDfa5_0(active0, 0x44000000L);
        case 69:
           if ((active0 & 0x10000L) != 0L)
           {
              jjmatchedKind = 16;
              jjmatchedPos = 4;
           }
           else if ((active0 & 0x400000000L) != 0L)
           {
              jjmatchedKind = 34;
              jjmatchedPos = 4;
           }
           return jjMoveStringLiteralDfa5_0(active0, 0x800400L);
        case 73:
           return jjMoveStringLiteralDfa5_0(active0, 0x2000L);
        case 79:
           return jjMoveStringLiteralDfa5_0(active0, 0x200000000L);
        case 80:
           return jjMoveStringLiteralDfa5_0(active0, 0x8000L);
        case 84:
           if ((active0 & 0x800L) != 0L)
           {
              jjmatchedKind = 11;
              jjmatchedPos = 4;
           }
           break;
        case 89:
           if ((active0 & 0x4000L) != 0L)
           {
              jjmatchedKind = 14;
              jjmatchedPos = 4;
           }
           break;
        case 99:
           return jjMoveStringLiteralDfa5_0(active0, 0x44000000L);
        case 101:
           if ((active0 & 0x10000L) != 0L)
           {
              jjmatchedKind = 16;
              jjmatchedPos = 4;
           }
           else if ((active0 & 0x400000000L) != 0L)
           {
              jjmatchedKind = 34;
              jjmatchedPos = 4;
           }
           return jjMoveStringLiteralDfa5_0(active0, 0x800400L);
        case 105:
           return jjMoveStringLiteralDfa5_0(active0, 0x2000L);
        case 111:
           return jjMoveStringLiteralDfa5_0(active0, 0x200000000L);
        case 112:
           return jjMoveStringLiteralDfa5_0(active0, 0x8000L);
        case 116:
           if ((active0 & 0x800L) != 0L)
           {
              jjmatchedKind = 11;
              jjmatchedPos = 4;
           }
           break;
        case 121:
           if ((active0 & 0x4000L) != 0L)
           {
              jjmatchedKind = 14;
              jjmatchedPos = 4;
           }
           break;
        default :
           break;
     }
     return jjMoveNfa_0(7, 4);
  }
  /**
   * Sixth trie step, recording completions at position 5.
   */
  final private int jjMoveStringLiteralDfa5_0(long old0, long active0)
  {
     if (((active0 &= old0)) == 0L)
        return jjMoveNfa_0(7, 4);
     try { curChar = input_stream.readChar(); }
     catch(IOException e) {
        return jjMoveNfa_0(7, 4);
     }
     switch(curChar)
     {
        case 69:
           if ((active0 & 0x8000L) != 0L)
           {
              jjmatchedKind = 15;
              jjmatchedPos = 5;
           }
           return jjMoveStringLiteralDfa6_0(active0, 0x400L);
        case 78:
           return jjMoveStringLiteralDfa6_0(active0, 0x2000L);
        case 82:
           if ((active0 & 0x800000L) != 0L)
           {
              jjmatchedKind = 23;
              jjmatchedPos = 5;
           }
           break;
        case 84:
           if ((active0 & 0x4000000L) != 0L)
           {
              jjmatchedKind = 26;
              jjmatchedPos = 5;
           }
           else if ((active0 & 0x40000000L) != 0L)
           {
              jjmatchedKind = 30;
              jjmatchedPos = 5;
           }
           break;
        case 87:
           return jjMoveStringLiteralDfa6_0(active0, 0x200000000L);
        case 101:
           if ((active0 & 0x8000L) != 0L)
           {
              jjmatchedKind = 15;
              jjmatchedPos = 5;
           }
           return jjMoveStringLiteralDfa6_0(active0, 0x400L);
        case 110:
           return jjMoveStringLiteralDfa6_0(active0, 0x2000L);
        case 114:
           if ((active0 & 0x800000L) != 0L)
           {
              jjmatchedKind = 23;
              jjmatchedPos = 5;
           }
           break;
        case 116:
           if ((active0 & 0x4000000L) != 0L)
           {
              jjmatchedKind = 26;
              jjmatchedPos = 5;
           }
           else if ((active0 & 0x40000000L) != 0L)
           {
              jjmatchedKind = 30;
              jjmatchedPos = 5;
           }
           break;
        case 119:
           return jjMoveStringLiteralDfa6_0(active0, 0x200000000L);
        default :
           break;
     }
     return jjMoveNfa_0(7, 5);
  }
  /**
   * Seventh trie step, recording completions at position 6.
   */
  final private int jjMoveStringLiteralDfa6_0(long old0, long active0)
  {
     if (((active0 &= old0)) == 0L)
        return jjMoveNfa_0(7, 5);
     try { curChar = input_stream.readChar(); }
     catch(IOException e) {
        return jjMoveNfa_0(7, 5);
     }
     switch(curChar)
     {
        case 67:
           return jjMoveStringLiteralDfa7_0(active0, 0x2000L);
        case 78:
           if ((active0 & 0x400L) != 0L)
           {
              jjmatchedKind = 10;
              jjmatchedPos = 6;
           }
           else if ((active0 & 0x200000000L) != 0L)
           {
              jjmatchedKind = 33;
              jjmatchedPos = 6;
           }
           break;
        case 99:
           return jjMoveStringLiteralDfa7_0(active0, 0x2000L);
        case 110:
           if ((active0 & 0x400L) != 0L)
           {
              jjmatchedKind = 10;
              jjmatchedPos = 6;
           }
           else if ((active0 & 0x200000000L) != 0L)
           {
              jjmatchedKind = 33;
              jjmatchedPos = 6;
           }
           break;
        default :
           break;
     }
     return jjMoveNfa_0(7, 6);
  }
  /**
   * Last trie step; only bit 13 can survive this far, so the longest keyword handled is eight
   * characters.
   */
  final private int jjMoveStringLiteralDfa7_0(long old0, long active0)
  {
     if (((active0 &= old0)) == 0L)
        return jjMoveNfa_0(7, 6);
     try { curChar = input_stream.readChar(); }
     catch(IOException e) {
        return jjMoveNfa_0(7, 6);
     }
     switch(curChar)
     {
        case 84:
           if ((active0 & 0x2000L) != 0L)
           {
              jjmatchedKind = 13;
              jjmatchedPos = 7;
           }
           break;
        case 116:
           if ((active0 & 0x2000L) != 0L)
           {
              jjmatchedKind = 13;
              jjmatchedPos = 7;
           }
           break;
        default :
           break;
     }
     // Even after the longest keyword, the NFA still runs so that a longer identifier with that
     // keyword as its prefix wins.
     return jjMoveNfa_0(7, 7);
  }
  /**
   * Queues a state for the next character unless it was already queued this round; the stamp check
   * keeps the active set free of duplicates and bounded by 43 entries.
   */
  final private void jjCheckNAdd(int state)
  {
     if (jjrounds[state] != jjround)
     {
        jjstateSet[jjnewStateCnt++] = state;
        jjrounds[state] = jjround;
     }
  }
  /**
   * Queues jjnextStates[start..end] inclusive without the duplicate check; the do-while means at
   * least one entry is always added, so start must not exceed end.
   */
  final private void jjAddStates(int start, int end)
  {
     do {
        jjstateSet[jjnewStateCnt++] = jjnextStates[start];
     } while (start++ != end);
  }
  /**
   * Duplicate-checked form for two explicit states.
   */
  final private void jjCheckNAddTwoStates(int state1, int state2)
  {
     jjCheckNAdd(state1);
     jjCheckNAdd(state2);
  }
  /**
   * Duplicate-checked form of jjAddStates over an inclusive jjnextStates range.
   */
  final private void jjCheckNAddStates(int start, int end)
  {
     do {
        jjCheckNAdd(jjnextStates[start]);
     } while (start++ != end);
  }
  /**
   * Adds the pair jjnextStates[start] and jjnextStates[start + 1] with duplicate checks.
   */
  final private void jjCheckNAddStates(int start)
  {
     jjCheckNAdd(jjnextStates[start]);
     jjCheckNAdd(jjnextStates[start + 1]);
  }
  /**
   * Rescans the current token from its start through the NFA, one character per round, and
   * reconciles the result with the trie's match. Returns the number of characters the stream has
   * consumed from the token start, which getNextToken uses to back up to the end of the chosen
   * match.
   */
  final private int jjMoveNfa_0(int startState, int curPos)
  {
     // The trie's best result is saved because the loop below overwrites jjmatchedKind and
     // jjmatchedPos whenever an NFA state accepts.
     int strKind = jjmatchedKind;
     int strPos = jjmatchedPos;
     int seenUpto;
     // The trie consumed curPos + 1 characters; rewinding all of them and rereading the first lets
     // the NFA start from the token start, and seenUpto remembers how far the trie got.
     input_stream.backup(seenUpto = curPos + 1);
     try { curChar = input_stream.readChar(); }
     catch(IOException e) { throw new Error("Internal Error"); }
     curPos = 0;
     int startsAt = 0;
     // Successors of the first round are written from slot 43, the upper half, while the start
     // state sits alone in slot 0 of the lower half.
     jjnewStateCnt = 43;
     int i = 1;
     jjstateSet[0] = startState;
     // Sentinel for no accepting state in this round; each accepting state lowers it, so among
     // states that accept on the same character the smallest kind wins.
     int kind = 0x7fffffff;
     for (;;)
     {
        // The stamp comparison in jjCheckNAdd needs a new value per round; before jjround would
        // reach Integer.MAX_VALUE the stamps are reset.
        if (++jjround == 0x7fffffff)
           ReInitRounds();
        // Characters 0 to 63 map to one bit of a 64-bit mask, so each state tests membership in
        // its character class with a single AND.
        if (curChar < 64)
        {
           long l = 1L << curChar;
           do
           {
              // Processes the current half from the top down to startsAt; each case tests curChar
              // and queues successor states into the other half.
              switch(jjstateSet[--i])
              {
                 // Loops on whitespace within the two-part keyword chain described at state 0 and
                 // also allows the second part to begin.
                 case 1:
                    if ((0x100003600L & l) != 0L)
                       jjAddStates(12, 13);
                    break;
                 // State 7 is the start state. A digit begins an integer (kind 39) and queues
                 // every number path at once; the other branches open a single-quoted literal, a
                 // fraction starting with '.', a double-quoted identifier, an identifier starting
                 // with '$', or a '?' parameter.
                 case 7:
                    if ((0x3ff000000000000L & l) != 0L)
                    {
                       if (kind > 39)
                          kind = 39;
                       // States 27 to 40 and 18 are all live after one digit, so "12", "12L",
                       // "12.5", "12e3" and "12f" are followed in parallel and the longest wins.
                       jjCheckNAddStates(0, 8);
                    }
                    else if (curChar == 39)
                       jjCheckNAddStates(9, 11);
                    else if (curChar == 46)
                       jjCheckNAdd(14);
                    else if (curChar == 34)
                       jjCheckNAddTwoStates(11, 12);
                    else if (curChar == 36)
                    {
                       if (kind > 36)
                          kind = 36;
                       jjCheckNAdd(9);
                    }
                    else if (curChar == 63)
                       jjCheckNAdd(25);
                    break;
                 // Alternative entry for an identifier beginning with '$'.
                 case 8:
                    if (curChar != 36)
                       break;
                    if (kind > 36)
                       kind = 36;
                    jjCheckNAdd(9);
                    break;
                 // Identifier continuation: digits and '$' below 64, and letters and '_' in the
                 // branch for 64 to 127. Every accepted character re-queues state 9 and keeps kind
                 // 36 accepting.
                 case 9:
                    if ((0x3ff001000000000L & l) == 0L)
                       break;
                    if (kind > 36)
                       kind = 36;
                    jjCheckNAdd(9);
                    break;
                 // Double-quoted identifier: state 11 takes any character except '"' and stays
                 // open, while state 12 accepts kind 36 on the closing quote; there is no escape,
                 // so the first inner '"' ends the token.
                 case 10:
                    if (curChar == 34)
                       jjCheckNAddTwoStates(11, 12);
                    break;
                 case 11:
                    if ((0xfffffffbffffffffL & l) != 0L)
                       jjCheckNAddTwoStates(11, 12);
                    break;
                 case 12:
                    if (curChar == 34 && kind > 36)
                       kind = 36;
                    break;
                 // Fraction that begins with '.': state 14 needs at least one digit, then allows
                 // more digits, an exponent via 15 to 17, or a suffix via 18.
                 case 13:
                    if (curChar == 46)
                       jjCheckNAdd(14);
                    break;
                 case 14:
                    if ((0x3ff000000000000L & l) == 0L)
                       break;
                    if (kind > 40)
                       kind = 40;
                    jjCheckNAddStates(14, 16);
                    break;
                 // Optional sign between the exponent letter and its digits.
                 case 16:
                    if ((0x280000000000L & l) != 0L)
                       jjCheckNAdd(17);
                    break;
                 case 17:
                    if ((0x3ff000000000000L & l) == 0L)
                       break;
                    if (kind > 40)
                       kind = 40;
                    jjCheckNAddTwoStates(17, 18);
                    break;
                 // Single-quoted literal: 20 takes any character except a single quote, 22
                 // followed by 21 consumes a doubled quote and stays inside the literal, and 23
                 // accepts kind 42 on a single quote, so "'it''s'" is one token.
                 case 19:
                 case 21:
                    if (curChar == 39)
                       jjCheckNAddStates(9, 11);
                    break;
                 case 20:
                    if ((0xffffff7fffffffffL & l) != 0L)
                       jjCheckNAddStates(9, 11);
                    break;
                 case 22:
                    if (curChar == 39)
                       jjstateSet[jjnewStateCnt++] = 21;
                    break;
                 case 23:
                    if (curChar == 39 && kind > 42)
                       kind = 42;
                    break;
                 // '?' followed by one or more digits gives kind 43; a bare '?' accepts nothing.
                 case 24:
                    if (curChar == 63)
                       jjCheckNAdd(25);
                    break;
                 case 25:
                    if ((0x3ff000000000000L & l) == 0L)
                       break;
                    if (kind > 43)
                       kind = 43;
                    jjCheckNAdd(25);
                    break;
                 // Further digits of an integer keep kind 39 and re-queue all number paths.
                 case 26:
                    if ((0x3ff000000000000L & l) == 0L)
                       break;
                    if (kind > 39)
                       kind = 39;
                    jjCheckNAddStates(0, 8);
                    break;
                 // Integer digits loop with an optional suffix in state 28.
                 case 27:
                    if ((0x3ff000000000000L & l) == 0L)
                       break;
                    if (kind > 39)
                       kind = 39;
                    jjCheckNAddTwoStates(27, 28);
                    break;
                 // Digits before a decimal point; kind 40 is only set once the point is seen.
                 case 29:
                    if ((0x3ff000000000000L & l) != 0L)
                       jjCheckNAddTwoStates(29, 30);
                    break;
                 // "12." already counts as kind 40; digits, exponent and suffix after it are
                 // optional.
                 case 30:
                    if (curChar != 46)
                       break;
                    if (kind > 40)
                       kind = 40;
                    jjCheckNAddStates(17, 19);
                    break;
                 case 31:
                    if ((0x3ff000000000000L & l) == 0L)
                       break;
                    if (kind > 40)
                       kind = 40;
                    jjCheckNAddStates(17, 19);
                    break;
                 case 33:
                    if ((0x280000000000L & l) != 0L)
                       jjCheckNAdd(34);
                    break;
                 case 34:
                    if ((0x3ff000000000000L & l) == 0L)
                       break;
                    if (kind > 40)
                       kind = 40;
                    jjCheckNAddTwoStates(34, 18);
                    break;
                 // Digits followed directly by an exponent, with no decimal point.
                 case 35:
                    if ((0x3ff000000000000L & l) != 0L)
                       jjCheckNAddTwoStates(35, 36);
                    break;
                 case 37:
                    if ((0x280000000000L & l) != 0L)
                       jjCheckNAdd(38);
                    break;
                 case 38:
                    if ((0x3ff000000000000L & l) == 0L)
                       break;
                    if (kind > 40)
                       kind = 40;
                    jjCheckNAddTwoStates(38, 18);
                    break;
                 // Digits that need an exponent (40) or suffix (18) before they count as kind 40.
                 case 39:
                    if ((0x3ff000000000000L & l) != 0L)
                       jjCheckNAddStates(20, 22);
                    break;
                 case 41:
                    if ((0x280000000000L & l) != 0L)
                       jjCheckNAdd(42);
                    break;
                 case 42:
                    if ((0x3ff000000000000L & l) != 0L)
                       jjCheckNAddTwoStates(42, 18);
                    break;
                 default : break;
              }
           } while(i != startsAt);
        }
        else if (curChar < 128)
        {
           // Characters 64 to 127 reuse bit positions 0 to 63 through the low six bits, so these
           // masks are a separate table from the ones used above.
           long l = 1L << (curChar & 077);
           do
           {
              switch(jjstateSet[--i])
              {
                 // States 6, 5, 4, 0, 1, 3 and 2, entered from state 7, form a fixed letter chain
                 // for kind 29; each mask holds an upper-case and lower-case bit, and the
                 // whitespace loop in state 1 lets the two parts be separated by any run of
                 // whitespace.
                 case 0:
                    if ((0x4000000040000L & l) != 0L)
                       jjstateSet[jjnewStateCnt++] = 1;
                    break;
                 case 2:
                    if ((0x200000002000000L & l) != 0L && kind > 29)
                       kind = 29;
                    break;
                 case 3:
                    if ((0x400000004L & l) != 0L)
                       jjstateSet[jjnewStateCnt++] = 2;
                    break;
                 case 4:
                    if ((0x2000000020L & l) != 0L)
                       jjstateSet[jjnewStateCnt++] = 0;
                    break;
                 case 5:
                    if ((0x1000000010L & l) != 0L)
                       jjstateSet[jjnewStateCnt++] = 4;
                    break;
                 case 6:
                    if ((0x4000000040000L & l) != 0L)
                       jjstateSet[jjnewStateCnt++] = 5;
                    break;
                 // Both ifs can fire on the same letter, so the letter that starts the kind-29
                 // chain also starts an identifier, and the longer or lower-kind result decides
                 // later.
                 case 7:
                    if ((0x7fffffe87fffffeL & l) != 0L)
                    {
                       if (kind > 36)
                          kind = 36;
                       jjCheckNAdd(9);
                    }
                    if ((0x800000008000L & l) != 0L)
                       jjstateSet[jjnewStateCnt++] = 6;
                    break;
                 case 8:
                 case 9:
                    if ((0x7fffffe87fffffeL & l) == 0L)
                       break;
                    if (kind > 36)
                       kind = 36;
                    jjCheckNAdd(9);
                    break;
                 // Every character from 64 to 127 may appear inside a double-quoted identifier.
                 case 11:
                    jjAddStates(23, 24);
                    break;
                 case 15:
                    if ((0x2000000020L & l) != 0L)
                       jjAddStates(25, 26);
                    break;
                 // Numeric suffix letters close a kind-40 literal and queue nothing, so the number
                 // ends here.
                 case 18:
                    if ((0x5000000050L & l) != 0L && kind > 40)
                       kind = 40;
                    break;
                 case 20:
                    jjAddStates(9, 11);
                    break;
                 // Integer suffix letter for kind 39; it also ends the token.
                 case 28:
                    if ((0x100000001000L & l) != 0L && kind > 39)
                       kind = 39;
                    break;
                 case 32:
                    if ((0x2000000020L & l) != 0L)
                       jjAddStates(27, 28);
                    break;
                 case 36:
                    if ((0x2000000020L & l) != 0L)
                       jjAddStates(29, 30);
                    break;
                 case 40:
                    if ((0x2000000020L & l) != 0L)
                       jjAddStates(31, 32);
                    break;
                 default : break;
              }
           } while(i != startsAt);
        }
        else
        {
           // Only the low byte decides, so a character whose low byte is 128 to 255 is allowed
           // inside quoted text, while one whose low byte is below 128 is rejected; identifiers
           // and numbers accept none of these.
           int i2 = (curChar & 0xff) >> 6;
           long l2 = 1L << (curChar & 077);
           do
           {
              switch(jjstateSet[--i])
              {
                 case 11:
                    if ((jjbitVec0[i2] & l2) != 0L)
                       jjAddStates(23, 24);
                    break;
                 case 20:
                    if ((jjbitVec0[i2] & l2) != 0L)
                       jjAddStates(9, 11);
                    break;
                 default : break;
              }
           } while(i != startsAt);
        }
        // A state accepted this character, so the match now ends at curPos; repeated updates on
        // later characters give the longest match.
        if (kind != 0x7fffffff)
        {
           jjmatchedKind = kind;
           jjmatchedPos = curPos;
           kind = 0x7fffffff;
        }
        ++curPos;
        // Swaps halves: i takes the new fill level, the next fill starts where this round's
        // reading started, and startsAt moves to the other half. Example: after round one i is 45,
        // jjnewStateCnt becomes 0 and startsAt 43; equality means no state survived, so scanning
        // stops.
        if ((i = jjnewStateCnt) == (startsAt = 43 - (jjnewStateCnt = startsAt)))
           break;
        // End of input simply ends the scan, keeping any match already recorded.
        try { curChar = input_stream.readChar(); }
        catch(IOException e) { break; }
     }
     // The NFA reached further than the trie, so its result stands and curPos is exactly the
     // number of characters consumed.
     if (jjmatchedPos > strPos)
        return curPos;

     // Otherwise the stream must be left at the further of the two read positions, so
     // getNextToken's backup of curPos - jjmatchedPos - 1 lines up with the trie's match.
     int toRet = Math.max(curPos, seenUpto);

     // Re-consumes characters that the rewind gave back and the NFA did not reread; these were
     // already read once, so a failure means the stream is inconsistent.
     if (curPos < toRet)
        for (i = toRet - Math.min(curPos, seenUpto); i-- > 0; )
           try { curChar = input_stream.readChar(); }
           catch(IOException e) { throw new Error("Internal Error : Please send a bug report."); }

     // A shorter NFA match loses to the trie's; on equal length the lower kind is kept, which is
     // how "AND" stays a keyword instead of an identifier. Worked "<=": the trie records kind 56
     // at position 1, the NFA accepts nothing, so one character is reread to reach position 2,
     // kind 56 remains and the method returns 2.
     if (jjmatchedPos < strPos)
     {
        jjmatchedKind = strKind;
        jjmatchedPos = strPos;
     }
     else if (jjmatchedPos == strPos && jjmatchedKind > strKind)
        jjmatchedKind = strKind;
     return toRet;
  }
/**
 * Scanning starts from the stream's current position; jjrounds begins all zero with jjround 0, so
 * the first round's stamp of 1 marks nothing as queued.
 */
public QueryParserTokenManager(ASCII_CharStream stream)
{
   input_stream = stream;
}
/**
 * Throws TokenMgrError from SwitchTo if lexState is not 0.
 */
public QueryParserTokenManager(ASCII_CharStream stream, int lexState)
{
   this(stream);
   SwitchTo(lexState);
}
/**
 * Lets one manager scan a new stream, resetting the match position, lexical state and round stamps
 * so no earlier state leaks into the first token.
 */
public void ReInit(ASCII_CharStream stream)
{
   jjnewStateCnt = 0;
   jjmatchedPos = 0;
   curLexState = defaultLexState;
   input_stream = stream;
   ReInitRounds();
}
/**
 * Sets every stamp to Integer.MIN_VALUE and the round one above it, so no state counts as queued
 * and the counter has the whole int range before the next reset.
 */
private final void ReInitRounds()
{
   int i;
   jjround = 0x80000001;
   for (i = 43; i-- > 0;)
      jjrounds[i] = 0x80000000;
}
public void ReInit(ASCII_CharStream stream, int lexState)
{
   ReInit(stream);
   SwitchTo(lexState);
}
/**
 * Valid states are 0 through lexStateNames.length - 1, which is only 0; anything else throws
 * without changing curLexState.
 */
public void SwitchTo(int lexState)
{
   if (lexState >= 1 || lexState < 0)
      throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
   else
      curLexState = lexState;
}

/**
 * Builds the returned token from jjmatchedKind and the stream's recorded start and end positions,
 * so it must run after the stream has been backed up to the end of the match.
 */
private final Token jjFillToken()
{
   Token t = Token.newToken(jjmatchedKind);
   t.kind = jjmatchedKind;
   String im = jjstrLiteralImages[jjmatchedKind];
   // Fixed-text kinds reuse the table entry; the rest copy the stream's current token image.
   t.image = (im == null) ? input_stream.GetImage() : im;
   t.beginLine = input_stream.getBeginLine();
   t.beginColumn = input_stream.getBeginColumn();
   t.endLine = input_stream.getEndLine();
   t.endColumn = input_stream.getEndColumn();
   return t;
}

/**
 * Returns the next non-whitespace token, or the end-of-input token with kind 0 once BeginToken
 * reports no more characters. Throws TokenMgrError when no rule matches at the current position.
 */
public final Token getNextToken()
{
  int curPos;

  for (;;)
  {
   try
   {
      // Marks the token start in the stream and yields its first character; positions in the scan
      // methods count from here.
      curChar = input_stream.BeginToken();
   }
   catch(IOException e)
   {
      // End of input between tokens becomes the kind-0 token; this also happens right after
      // trailing whitespace.
      jjmatchedKind = 0;
      return jjFillToken();
   }
   image = null;
   jjimageLen = 0;
   // Resets the shared match state; the trie and the NFA only overwrite it when they find
   // something, so stale values would otherwise leak from the previous token.
   jjmatchedKind = 0x7fffffff;
   jjmatchedPos = 0;
   curPos = jjMoveStringLiteralDfa0_0();
   // Neither the trie nor the NFA accepted anything, so the text cannot start any token.
   if (jjmatchedKind == 0x7fffffff)
      break;
   // The scan may have read past the end of the match; for "ANDY " the NFA reads 5 characters with
   // jjmatchedPos 3, so 1 character is returned to the stream.
   if (jjmatchedPos + 1 < curPos)
      input_stream.backup(curPos - jjmatchedPos - 1);
   // kind >> 6 picks the word and kind & 63 the bit; kind 36 is set and gets returned, while kind
   // 2 for a tab is clear and makes the loop scan again.
   if ((jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L)
   {
      Token matchedToken = jjFillToken();
      TokenLexicalActions(matchedToken);
      return matchedToken;
   }
  }
  // The error is reported at the end of the text consumed so far.
  int error_line = input_stream.getEndLine();
  int error_column = input_stream.getEndColumn();
  String error_after = null;
  boolean EOFSeen = false;
  // Probes for one more character to learn whether the failure happened at end of input.
  try { input_stream.readChar(); input_stream.backup(1); }
  catch (IOException e1) {
     EOFSeen = true;
     error_after = curPos <= 1 ? "" : input_stream.GetImage();
     // At end of input the position is moved past the last character read: to the next line after
     // a line break, otherwise one column on.
     if (curChar == '\n' || curChar == '\r') {
        error_line++;
        error_column = 0;
     }
     else
        error_column++;
  }
  // No end of input: the stream is backed up once more before the image is taken as context.
  if (!EOFSeen) {
     input_stream.backup(1);
     error_after = curPos <= 1 ? "" : input_stream.GetImage();
  }
  // Carries the failing character, position and preceding text; the final 0 differs from the 2
  // passed by SwitchTo.
  throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, 0);
}

// Identifiers written in double quotes get their quotes removed.
final void TokenLexicalActions(Token matchedToken)
{
   // Only kind 36 has an action, so every other kind keeps the image jjFillToken gave it.
   switch(jjmatchedKind)
   {
      case 36 :
        // jjimageLen is 0 here, so GetSuffix is asked for exactly jjmatchedPos + 1 characters, the
        // whole match; image accumulates in case text was collected earlier.
        if (image == null)
           image = new StringBuffer(new String(input_stream.GetSuffix(jjimageLen + (lengthOfMatch = jjmatchedPos + 1))));
        else
           image.append(new String(input_stream.GetSuffix(jjimageLen + (lengthOfMatch = jjmatchedPos + 1))));
        // Plain identifiers keep their text; only those starting with '"' have their image
        // replaced by the result of QueryParser.dequoteStringLiteral.
        if (image.charAt(0) == '"')
          matchedToken.image = QueryParser.dequoteStringLiteral(image.toString(), '"');
        break;
      default :
         break;
   }
}
}
