/*
 * Installs a SysV init script by moving filePath into /etc/init.d under servicename, making it
 * executable and enabling it through chkconfig; uninstall only runs chkconfig -d.
 */
package com.fensalor.tools.osservice;

/**
 * Install or Uninstall service in Redhat.
 */
public class RedhatLinuxInstaller extends AbstractInstaller {
	/** 
	 * Execute commands
	 */
	public void run(){
		if(install){
			StringBuffer installBuf = new StringBuffer();
			installBuf.append("mv ");
	        installBuf.append(filePath);
	        installBuf.append(" /etc/init.d/" + servicename);            
	        executeCommand(installBuf.toString());
			
	        executeCommand("chmod 755 /etc/init.d/" + servicename);
			executeCommand("chkconfig -a "+servicename);
			// Enables the service for runlevels 3 and 5 only.
			executeCommand("chkconfig --level 35 "+servicename+" on");
		}else{
			executeCommand("chkconfig -d "+servicename);
		}
	}

}
