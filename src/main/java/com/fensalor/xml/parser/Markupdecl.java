package com.fensalor.xml.parser;

/**
 * The base of the markup declarations of a DTD.
 */
abstract class Markupdecl {

    /** The declaration was read from the external subset. */
    boolean fromExtSubset;
}
