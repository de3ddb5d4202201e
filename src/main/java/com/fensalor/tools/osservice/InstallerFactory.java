/*
 * Maps OS codes to Installer class names loaded once, when the class initialises, from the
 * installer.properties resource beside it; accept tells whether a code has a mapping and
 * newInstance creates the mapped class through its no-argument constructor.
 */
package com.fensalor.tools.osservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Creates the Installer for different operating systems, implemented via Factory method design pattern
 */
public class InstallerFactory {
    
    static Properties props = new Properties();
    static{
        // Load errors are only printed, so the class still initialises with whatever entries were
        // read.
        try {
            initializeInstaller();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static Installer newInstance(String osInfo) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class<?> clazz = Class.forName((String) props.get(osInfo));
        return (Installer)clazz.newInstance();
    }
    
    private static void initializeInstaller() throws IOException{
        try (InputStream is = InstallerFactory.class.getResourceAsStream("installer.properties")) {
            props.load(is);
        }
    }
    
    public static boolean accept(String osType){
        return props.keySet().contains(osType);
    }
}
