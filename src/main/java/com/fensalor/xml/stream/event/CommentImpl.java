/*
 * Holds the text of a comment, which XMLEventImpl writes between the comment delimiters with
 * nothing escaped.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.Comment;

/**
 * The implementation of <code>Comment</code> event type.
 */
public class CommentImpl extends XMLEventImpl implements Comment {

    public CommentImpl() {
        super(COMMENT);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private String text;
}
