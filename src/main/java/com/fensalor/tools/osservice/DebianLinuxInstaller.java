/*
 * Installs by moving the script into /etc/init.d under the service name, making it executable and
 * registering it with update-rc.d; uninstalling removes the update-rc.d links.
 */
package com.fensalor.tools.osservice;

public class DebianLinuxInstaller extends AbstractInstaller{

    public void run() {
        // 创建service
        if(install){
            executeCommand(new String[] {"mv", filePath, "/etc/init.d/" + servicename});
            executeCommand(new String[] {"chmod", "755", "/etc/init.d/" + servicename});
            executeCommand("update-rc.d " + servicename + " start 99 3 4 5 . stop 99 0 1 2 6 .");
        }
        else{
            executeCommand("update-rc.d -f " + servicename + " remove");
        }
    }
}
