/*
 * Strips CDATA markers from script text while keeping their contents, and copies double-quoted
 * literals untouched; escapeScript scans the text and hands each CDATA body to readToMatch, whose
 * reads go through readNoEOF so running out of input throws IOException.
 */
package com.fensalor.web.jsp.parser;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

class ScriptEscaper {

	/**
	 * Returns everything before the first occurrence of string, or "" when discard is true, and
	 * consumes the terminator itself; readin queues characters that might still begin the
	 * terminator, and its head is emitted once it cannot. For "ab]]>" with "]]>", a and b are
	 * emitted, then ] ] > fill the queue and "ab" is returned.
	 */
	static String readToMatch(Reader reader, String string, boolean discard)
		throws IOException {

	    char lookahead = readNoEOF(reader);
		LinkedList readin = new LinkedList();
		StringBuffer sb = new StringBuffer();
		for (;;) {
			readin.addLast(lookahead);

			// a mismatch means the queue head cannot start the terminator
			boolean mismatchFound = false;
			int max = readin.size();
			for (int i = 0; i < max && !mismatchFound; i++) {
				mismatchFound = ((Character)readin.get(i)).charValue() != string.charAt(i);
			}
			if (mismatchFound == true) {
			    char queueFirst = ((Character)readin.poll()).charValue();
				if (!discard) {
					sb.append(queueFirst);
				}
				lookahead = readNoEOF(reader);

			} else {
				int readinSize = readin.size();
				for (int i = readinSize; i < string.length(); ++i) {
				    lookahead = readNoEOF(reader);
					if (lookahead == string.charAt(i)) {
						readin.addLast(lookahead);
					} else {
						break;
					}
				}
				if (readin.size() == string.length()) {
					return sb.toString();
				} else {
				    char queueFirst = ((Character)readin.poll()).charValue();
					if (!discard) {
						sb.append(queueFirst);
					}
				}
			}
		}
	}

	static char readNoEOF(Reader reader) throws IOException {
		char ch;
		int temp = reader.read();
		if (temp == -1) {
			throw new IOException();
		} else {
			ch = (char)temp;
			return ch;
		}
	}

	static String escapeScript(String script) throws IOException {
		// Text with no CDATA opener is returned as is; a<![CDATA[x<y]]>b becomes ax<yb.
		if (script.indexOf("<![CDATA[") == -1) {
			return script;
		} else {
			StringBuffer sb = new StringBuffer();
			CharArrayReader reader =
					     new CharArrayReader(script.toCharArray());
			int temp;
			int state = 'n';
			char lookahead = 0;
			for (;;) {
				temp = reader.read();
                if (temp == -1) {
                    break;
                }
				lookahead = (char) temp;
				switch (state) {
				case 'n':
					if (lookahead == '"') {
						state = '"';
						sb.append(lookahead);
						break;
					} else if (lookahead == '<') {
						int len = "![CDATA[".length();
						// Marking before reading eight characters lets a '<' that does not open
						// CDATA reset and be copied alone.
						reader.mark(0);
						char[] cdata = new char[len];
						if (reader.read(cdata, 0, len) != -1
								     && "![CDATA[".equals(
								     String.valueOf(cdata).intern())) {
							sb.append(
								    readToMatch(reader, "]]>", false));
						} else {
							reader.reset();
							sb.append(lookahead);
						}

					} else {
						sb.append(lookahead);
					}
					break;
				case '"':
					char oldLookAhead = (char)-1;
					// Copies the literal up to a closing quote not preceded by a backslash, so a
					// CDATA opener inside quotes is kept; an unterminated literal throws
					// IOException.
					while (!(lookahead == '"' && oldLookAhead != '\\')) {
						sb.append(lookahead);
						oldLookAhead = lookahead;
						lookahead = readNoEOF(reader);
					}
					sb.append(lookahead);
					state = 'n';
				}
			}
			return sb.toString();
		}
	}
}
