/*
 * JPA entity stored in table JPA_NOTE, keyed by an int id and holding a text; the no-argument
 * constructor lets JPA create instances.
 */
package com.fensalor.ejb.web;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "JPA_NOTE")
public class Note {
    @Id
    private int id;
    private String text;

    public Note() {
    }

    public Note(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
