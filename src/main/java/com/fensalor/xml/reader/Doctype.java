package com.fensalor.xml.reader;

import java.util.ArrayList;
import java.util.List;

/**
 * The document type declaration of a document: its root element name, its
 * public and system ids, and the notations and unparsed entities it
 * declares.
 */
public class Doctype {

  private final String name;
  private final String publicId;
  private final String systemId;
  private final List<Notation> notations = new ArrayList<Notation>();
  private final List<Entity> entities = new ArrayList<Entity>();

  public Doctype(String name, String publicId, String systemId) {
    this.name = name;
    this.publicId = publicId;
    this.systemId = systemId;
  }

  /** The name of the root element. */
  public String getName() {
    return name;
  }

  public String getPublicID() {
    return publicId;
  }

  public String getSystemID() {
    return systemId;
  }

  /** The declared notations; the list is live. */
  public List<Notation> getNotations() {
    return notations;
  }

  /** The declared unparsed entities; the list is live. */
  public List<Entity> getEntities() {
    return entities;
  }

  public String toString() {
    return "<!DOCTYPE " + name
      + (publicId != null ? " PUBLIC \"" + publicId + "\"" : "")
      + (systemId != null ? (publicId != null ? " \"" : " SYSTEM \"") + systemId + "\"" : "")
      + ">";
  }

  /** A notation declaration. */
  public static class Notation {
    private final String name;
    private final String publicId;
    private final String systemId;

    public Notation(String name, String publicId, String systemId) {
      this.name = name;
      this.publicId = publicId;
      this.systemId = systemId;
    }

    public String getName() {
      return name;
    }

    public String getPublicID() {
      return publicId;
    }

    public String getSystemID() {
      return systemId;
    }
  }

  /** An unparsed entity declaration. */
  public static class Entity {
    private final String name;
    private final String publicId;
    private final String systemId;
    private final String notationName;

    public Entity(String name, String publicId, String systemId, String notationName) {
      this.name = name;
      this.publicId = publicId;
      this.systemId = systemId;
      this.notationName = notationName;
    }

    public String getName() {
      return name;
    }

    public String getPublicID() {
      return publicId;
    }

    public String getSystemID() {
      return systemId;
    }

    public String getNotationName() {
      return notationName;
    }
  }
}
