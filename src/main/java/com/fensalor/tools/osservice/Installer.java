package com.fensalor.tools.osservice;

/**
 * Installs or uninstalls the server as a service of the operating system.
 */
public interface Installer {
    /**
     * Takes the arguments of the installer (see Main.buildArg) and whether to install or
     * uninstall.
     */
    void init(String[] args, boolean install);

    /**
     * Runs the commands of the operating system that install or uninstall the service.
     */
    void run();
}
