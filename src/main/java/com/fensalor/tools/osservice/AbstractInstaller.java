/*
 * Base for OS service installers: init checks and stores the script path, service name and install
 * flag that a subclass's run reads, and executeCommand runs external commands for it, echoing
 * their standard output.
 */
package com.fensalor.tools.osservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * 抽象的服务安装器，实现部分通用逻辑
 *
 */
public abstract class AbstractInstaller implements Installer {

    // 是否是安装服务
    protected boolean install;
    // 服务脚本路径及服务名称
    protected String filePath, servicename;
    
    /**
     * Runs the command, echoes its standard output until it ends, then waits for it to exit.
     * Errors are printed and not rethrown, so the caller carries on.
     */
    protected void executeCommand(String[] commands) {
        try {
            Process process = Runtime.getRuntime().exec(commands);
            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            LineNumberReader lineReader = new LineNumberReader(reader);
            String line;
            while ((line = lineReader.readLine()) != null) System.out.println(line);
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Unlike the array form, the single string is split into words on whitespace by Runtime.exec,
     * so no argument can contain a space.
     */
    protected void executeCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            LineNumberReader lineReader = new LineNumberReader(reader);
            String line;
            while ((line = lineReader.readLine()) != null) System.out.println(line);
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Requires at least two arguments whose first names an existing file, else
     * IllegalArgumentException; extra elements are ignored, and it must be called before run.
     */
    public void init(String[] args, boolean install) {
        if(args == null || (args.length < 2 || new File(args[0]).exists() == false))
            throw new IllegalArgumentException("Need the servicefile's absolute path: " + (args != null && args.length > 0 ? args[0] : "Null"));
        
        filePath = args[0];
        servicename = args[1];
        this.install = install;
    }

}
