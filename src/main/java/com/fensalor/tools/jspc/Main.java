package com.fensalor.tools.jspc;

/**
 * This class a main-class of Fensalor jspc tools.
 */
public class Main{
    /** 
     * Default constructor.
     */
    public Main() { }

    /**
     * Main method of jspc tools
     */
    public static void main(String args[]){
	// run fensalor jspc tools
	com.fensalor.web.jsp.jspc.Main.main( args );
    }
}
