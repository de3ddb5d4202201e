/*
 * Holds the product name, version numbers, build stamp and service-pack label as public static
 * fields; the private constructor blocks instantiation.
 */
package com.fensalor.server;

public final class Version {

    public static String PRODUCT = "Fensalor Enterprise Service Bus";
    public static String VERSION = "4.2.7";
    public static int MAJOR_VERSION = 4;
    public static int MINOR_VERSION = 2;
    public static String BUILD_TIME = "201409221742";
    public static String BUILD_VERSION = "SP7";

    private Version() { }
    
}
