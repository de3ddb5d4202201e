/*
 * Checks one command-line value against one of three rules chosen at construction: an existing
 * domain home directory, an iiop URL, or an operating system name accepted by InstallerFactory;
 * failures print a localized message.
 */
package com.fensalor.tools.osservice;

import com.fensalor.util.StringManager;

import java.io.File;

public class Validator {
	
	private int type ;
	private static StringManager sm = StringManager.getManager();
	public static final int DOMAINHOME = 1;
	public static final int URL = 2;
	public static final int OS = 3;
	
	public Validator(int type){
		this.type = type;
	}
	
	public boolean validate(String value){
		boolean valid = false;
		// A type that matches none of the constants falls through and returns false.
		switch(type){
			case(DOMAINHOME):
				return validateDomainHome(value);
			case(URL):
				return validateURL(value);
			case(OS):
				return InstallerFactory.accept(value);
		}
		return valid;
	}
	
	private boolean validateURL(String url){
		// Only the prefix is checked; the rest of the URL is not parsed.
		boolean valid = url.startsWith("iiop://");
		if(!valid){
			System.out.println(sm.get("validate.url"));
		}
		return valid;
	}
	
	/**
	 * A domain home is valid only if it is an existing directory that holds config/fensalor.conf.
	 */
	private boolean validateDomainHome(String dirStr){
		File dir = new File(dirStr);
		boolean valid = false;
		if(dir.exists()&&dir.isDirectory()){
			File configFile = new File(dir,"/config/fensalor.conf");
			if(configFile.exists())
				valid = true;
		}
		
		if(!valid){
			System.err.println(sm.get("validate.domainhome"));
		}
		return valid;
	}
}
