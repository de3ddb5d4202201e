package com.fensalor.ejb.ejbql;

/**
 * A query that does not follow the EJB-QL grammar, or that names what its beans don't have.
 */
public class ParseException extends Exception {

  public ParseException() {
    super();
  }

  public ParseException(String message) {
    super(message);
  }
}
