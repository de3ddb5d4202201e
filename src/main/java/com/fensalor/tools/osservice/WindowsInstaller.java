/*
 * Builds and runs one command line for the service tool in the domain home's bin directory. init
 * must be called before run: it checks the arguments, fills the fields and the -D and -X lists,
 * and sets the install flag that run reads to choose install or uninstall.
 */
package com.fensalor.tools.osservice;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WindowsInstaller extends AbstractInstaller{
	private String classpath;
	private String serverroot;
	private List<String> sysProps = new ArrayList<String>();
	private List<String> jvmX = new ArrayList<String>();
	private String domainhome;
	
	/**
	 * invoke apusicsvc to install or uninstall
	 */
	public void run() {
		StringBuffer invokeStr = new StringBuffer();
		invokeStr.append(domainhome+"\\bin\\apusicsvc ");
		if(install){
			invokeStr.append("-install ");
			if(classpath != null){
				invokeStr.append("-cp "+classpath+" ");
			}
			appendSysProps(invokeStr);
			appendJvmX(invokeStr);
			invokeStr.append("-root "+serverroot+" ");
			invokeStr.append(servicename);
		}else{
			invokeStr.append("-uninstall ");
			invokeStr.append(servicename);
		}
		
		executeCommand(invokeStr.toString());
	}

	private void appendJvmX(StringBuffer invokeStr) {
		Iterator it = jvmX.iterator();
		while(it.hasNext()){
			invokeStr.append(((String)it.next())+" ");
		}
	}

	private void appendSysProps(StringBuffer invokeStr) {
		Iterator it = sysProps.iterator();
		while(it.hasNext()){
			invokeStr.append(((String)it.next())+" ");
		}
	}
	
	/**
	 * init args and install flag
	 */
	public void init(String[] args, boolean install) {
		
		// Only args[1], the server root, must exist on disk; args[2] is read as the domain home
		// and args[3] as the classpath.
		if(args == null||args.length < 4||!(new File(args[1])).exists())
			throw new IllegalArgumentException("args should has form {servicename, serverroot, classpath, [-D..], [-X..]}");
		
		parseArgs(args);
		
		this.install = install;
	}

	private void parseArgs(String[] args) {
		servicename = args[0];
		serverroot  = args[1];
		domainhome = args[2];
		classpath   = args[3];
		
		// Extra arguments are sorted by prefix; null ones and ones starting with neither -D nor -X
		// are dropped.
		for(int i = 4;i<args.length;i++){
			String arg = args[i];
			if(arg!=null){
				if(arg.startsWith("-D"))
					sysProps.add(arg);
				else if(arg.startsWith("-X"))
					jvmX.add(arg);
			}
		}
		
		// Added only when the identical option was not already passed, so it appears once in the
		// command.
		String domainhomeD = "-Dcom.fensalor.domain.home="+domainhome;
		if(!sysProps.contains(domainhomeD)){
			sysProps.add(domainhomeD);
		}
	}
	
	
}
