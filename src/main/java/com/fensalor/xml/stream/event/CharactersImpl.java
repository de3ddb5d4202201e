/*
 * Holds a run of text whose kind comes only from the event type given at construction: isCData and
 * isIgnorableWhiteSpace test that type, while isWhiteSpace inspects the data itself.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.Characters;

/**
 * The implementation of <code>Characters</code> event type; its type is
 * CHARACTERS, SPACE or CDATA.
 */
public class CharactersImpl extends XMLEventImpl implements Characters {

    public CharactersImpl(int eventType) {
        super(eventType);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isWhiteSpace() {
        // Null data counts as white space, and so does an empty string, since the loop then finds
        // nothing to reject.
        if (data == null) {
            return true;
        }
        // Only space, tab, line feed and carriage return pass; for example "\t \n" gives true and
        // " a" gives false.
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
        }
        return true;
    }

    public boolean isCData() {
        return getEventType() == CDATA;
    }

    public boolean isIgnorableWhiteSpace() {
        return getEventType() == SPACE;
    }

    private String data;
}
