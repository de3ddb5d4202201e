/*
 * Installs or removes an operating-system service through a console dialogue, keeping all settings
 * in static fields that each step reads and updates in turn. main parses the options, checkProfile
 * fills defaults and exits on invalid values, printProfile shows the result and confirmProfile
 * lets the user re-enter it. runInstallService then asks for an OS code, obtains the matching
 * Installer from InstallerFactory, passes it the arguments built by buildArg and runs it; for
 * non-Windows installs buildArg first writes a service script from a template into
 * domainhome/.tmp, which cleanup removes at the end. Because usage and chooseOS call System.exit,
 * a bad option or an exit choice ends the program on the spot.
 */
package com.fensalor.tools.osservice;

import com.fensalor.server.Version;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

/**
 * 操作系统服务安装
 * 
 *
 */
public class Main {

    /**
     * Filled from the options, defaulted by checkProfile and possibly replaced in inputProfile;
     * serverroot and domainhome locate the script template and the temporary directory.
     */
    private static String serverroot, username, password, url, domainhome;
    private static StringManager sm = StringManager.getManager();
    /**
     * serviceFilePath is only set by generateServiceScript; classpath only reaches a Windows
     * installer.
     */
    private static String serviceFilePath, servicename, classpath;
    /**
     * Cleared by -uninstall; decides both which defaults checkProfile applies and what the
     * installer does.
     */
    private static boolean install = true;
    /**
     * -D and -X arguments are stored whole, prefix included, and passed on only to a Windows
     * installer when installing.
     */
    private static List<String> sysProps = new ArrayList<String>(), jvmX = new ArrayList<String>();

    /**
     * <pre>
     * 输入选项：
     *  
     *  -u         用户名
     *  -p         密码
     *  -s         分发包路径
     *  -d         domain路径
     *  -name      服务名称,默认为apusic
     *  -h         显示帮助
     *  -url       服务地址，默认为iiop://localhost:6888
     *  -uninstall 卸载service。
     *  
     *  NTService支持以下选项：
     *  
     *  -cp/-classpath 类路径
     *  -Dxxx          系统属性，多个属性以空格隔开,例如：-Da=b -Dc=d
     *  -Xxxx          NonStandard属性，多个属性以空格隔开，例如：-Xint -Xrs
     *  
     * </pre>
     */
    public static void main(String[] args) throws Exception{
        // 解析参数
        for(int i = 0; i < args.length; i++){
            // Each value option consumes the next argument; when it is missing, usage prints the
            // syntax and exits with status 1.
            if(args[i].equals("-s")){
                if(i + 1 < args.length)
                    serverroot = args[++i];
                else
                    usage();
            }else if(args[i].equals("-d")){
                if(i + 1 < args.length)
                    domainhome = args[++i];
                else
                    usage();
            }else if(args[i].equals("-u")){
                if(i + 1 < args.length)
                    username = args[++i];
                else
                    usage();
            }else if(args[i].equals("-p")){
                if(i + 1 < args.length)
                    password = args[++i];
                else
                    usage();
            }else if(args[i].equals("-url")){
                if(i + 1 < args.length)
                    url = args[++i];
                else
                    usage();
            }else if(args[i].equals("-name")){
                if(i + 1 < args.length)
                    servicename = args[++i];
                else
                    usage();
            }else if(args[i].equals("-cp")||args[i].equals("-classpath")){
                if(i + 1 < args.length)
                    classpath = args[++i];
                else
                    usage();
            }else if(args[i].equals("-uninstall")){
                install = false;
            }else if(args[i].startsWith("-D")){
                sysProps.add(args[i]);
            }else if(args[i].startsWith("-X")){
                jvmX.add(args[i]);
            }else if(args[i].equals("-h")||args[i].equals("--help")){
                // Help also goes through usage, so it exits with status 1 like an error.
                usage();
            }else if(args[i].equals("-server")){
                // do nothing
            }else{
                // Unknown options are reported but do not stop parsing; -server above is accepted
                // and ignored.
                System.out.println("Unknowned option: " + args[i]);
            } 
        }
        // 检查配置是否合法
        checkProfile();
        // 打印信息
        printProfile();

        // Answering n or no opens inputProfile to replace the values just printed; any other
        // accepted answer keeps them.
        confirmProfile();

        try{
            // 执行服务安装与卸载
            runInstallService();
        }finally{
            // Removes domainhome/.tmp whether the installer succeeds or throws, though not after a
            // System.exit call.
            cleanup();
        }
    }

    /**
     * Reads standard input line by line, dropping '\r' so CRLF input works. A line of y, n, yes or
     * no in any case, or a blank line, ends the loop and anything else prompts again; end of input
     * also ends it with whatever was typed so far.
     */
    private static void confirmProfile() throws IOException{
        System.out.print(sm.get("install.service.profile.confirm") + " ");
        StringBuffer value = new StringBuffer();
        for(;;){
            int c = System.in.read();
            if(c == -1)
                break;
            char read = (char)c;
            if(read == '\n'){
                String yesOrNo = value.toString();
                if("y".equalsIgnoreCase(yesOrNo) || "n".equalsIgnoreCase(yesOrNo) ||
                        "yes".equalsIgnoreCase(yesOrNo) || "no".equalsIgnoreCase(yesOrNo)||
                        yesOrNo.trim().length() == 0)
                    break;
                else{
                    System.out.print(sm.get("input.again"));
                    value.setLength(0);
                }
            }else if(read != '\r')
                value.append(read);
        }
        System.out.println("");
        String yesOrNo = value.toString();
        if("n".equalsIgnoreCase(yesOrNo)||"no".equalsIgnoreCase(yesOrNo))
            inputProfile();
    }

    /**
     * Prompts for each setting with its current value in the title, and a blank answer keeps that
     * value; only domainhome and url are checked by a Validator, the others are taken as typed.
     */
    private static void inputProfile() throws IOException{
        println(sm.get("input.profile"), true, true);

        domainhome = read(sm.get("install.service.domainhome", domainhome), domainhome, new Validator(Validator.DOMAINHOME));
        servicename = read(sm.get("install.service.servicename", servicename), servicename, null);
        username = read(sm.get("install.service.username", username), username, null);
        password = read(sm.get("install.service.password", password), password, null);
        url = read(sm.get("install.service.url", url), url, new Validator(Validator.URL));
        System.out.println("");
    }

    /**
     * Collects characters up to a newline, ignoring '\r'. A non-blank line is returned as typed
     * when there is no validator or the validator accepts it, otherwise the prompt repeats; a
     * blank line returns defaultValue, so with default admin pressing Enter gives admin. End of
     * input returns what was read, or the default if blank, without validation.
     */
    private static String read(String title, String defaultValue, Validator validator) throws IOException{
        System.out.print(title + " > ");
        StringBuffer value = new StringBuffer();
        String result = null;
        for(;;){
            int c = System.in.read();
            char read = (char)c;
            if(read == '\n' || c == -1){
                result = value.toString();
                if(validator == null || c == -1)
                    break;
                else if(result.trim().length() == 0 || validator.validate(result))// 允许输入空，采用默认值
                    break;
                else{
                    result = null;
                    value.setLength(0);
                    System.out.print(sm.get("input.again"));
                }
            }else if(read != '\r')
                value.append(read);
        }
        // 如果用户直接回车，采用默认值
        result = result.trim().length() == 0 ? defaultValue : result;
        return result;
    }

    /**
     * Prints a banner framed by the dash line, with centred rows padded to that line's length,
     * then each current setting; classpath, -D and -X lines appear only when given.
     */
    private static void printProfile(){
        String serviceTitle = "-----------------------------------------------------------";
        System.out.println(serviceTitle);
        int middle = serviceTitle.length();
        println(sm.get("install.service.title"), true, middle);
        println(sm.get("main.version.name") + Version.PRODUCT + " " + Version.VERSION, true, middle);
        println("", true, middle);
        println(sm.get("main.version.company"), true, middle);
        println(sm.get("main.version.copyright"), true, middle);
        System.out.println(serviceTitle);
        System.out.println(sm.get("install.service.desc"));
        System.out.println("");
        println(sm.get("install.service.profile"), true, true);
        System.out.println(sm.get("install.service.domainhome", domainhome));
        System.out.println(sm.get("install.service.servicename", servicename));
        System.out.println(sm.get("install.service.username", username));
        System.out.println(sm.get("install.service.password", password));
        System.out.println(sm.get("install.service.url", url));
        if(classpath!=null)
            System.out.println(sm.get("install.ntservice.classpath", classpath));
        if(sysProps.size()>0)
            System.out.println(sm.get("install.ntservice.sysprops", extractToString(sysProps)));
        if(jvmX.size()>0)
            System.out.println(sm.get("install.ntservice.jvmX", extractToString(jvmX)));
        System.out.println("");
    }
    
    /**
     * Adds a space after each item, trailing one included: -Da=b and -Dc=d become "-Da=b -Dc=d ".
     */
    private static String extractToString(List<String> vars){
        StringBuffer buffer = new StringBuffer();
        Iterator<String> iterator = vars.iterator();
        while(iterator.hasNext())
            buffer.append(iterator.next() + " ");
        return buffer.toString();
    }

    /**
     * Targets the same domainhome/.tmp that generateServiceScript writes the script into; does
     * nothing while domainhome is null.
     */
    private static void cleanup(){
        if(domainhome != null)
            FileUtil.removeDir(new File(domainhome, ".tmp"), false);
    }

    /**
     * The OS code picks the installer class, the installer's type decides which arguments buildArg
     * builds, and init must store them before run.
     */
    private static void runInstallService() throws IOException, ClassNotFoundException, InstantiationException,
    IllegalAccessException{
        // 选择操作系统
        String osInfo = chooseOS();
        Installer installer = InstallerFactory.newInstance(osInfo);
        // 初始化参数
        installer.init(buildArg(installer), install);
        // 开始执行
        installer.run();
    }

    /**
     * Windows installers get servicename, serverroot, domainhome and classpath, classpath possibly
     * null, followed when installing by every -D and then every -X argument. Other installers get
     * the script path and the service name, and the script is generated first only when
     * installing.
     */
    private static String[] buildArg(Installer installer) throws IOException{
        String[] params = null;
        if(installer instanceof WindowsInstaller){// NT服务与Linux等服务的参数不同
            String[] params1 = new String[]{ servicename, serverroot, domainhome, classpath}, params2 = null, params3 = null;
            // 安装
            if(install){
                params2 = sysProps.toArray(new String[sysProps.size()]);
                params3 = jvmX.toArray(new String[jvmX.size()]);
                
                // For example two -D and one -X argument give 4 + 2 + 1 = 7 elements, in that
                // order.
                params = new String[params1.length + params2.length + params3.length];
                System.arraycopy(params1, 0, params, 0, params1.length);
                System.arraycopy(params2, 0, params, params1.length, params2.length);
                System.arraycopy(params3, 0, params, params1.length + params2.length, params3.length);
            }
            // 卸载
            else
                params = params1;
        }else{
            if(install)
                generateServiceScript();
            params = new String[]{serviceFilePath, servicename};
        }
        return params;
    }

    /**
     * 与用户交互，选择操作系统，返回用户输入的代码；输入0则退出
     */
    private static String chooseOS() throws IOException{
        // A '0' typed anywhere in the line exits with status 1 at once, e.g. "10" exits on its
        // second character. Otherwise the line is asked again until Validator(Validator.OS)
        // accepts it.
        printOSInfo();
        StringBuffer codeBuffer = new StringBuffer();
        for(;;){
            int c = System.in.read();
            char read = (char)c;
            // Each of '\r' and '\n' ends an entry, so a CRLF line is checked once with the typed
            // code and once empty.
            if(read == '\r' || read == '\n'){
                Validator validator = new Validator(Validator.OS);
                if(validator.validate(codeBuffer.toString()))
                    return codeBuffer.toString();
                else{
                    codeBuffer.setLength(0);
                    System.out.print(sm.get("os.choose.again"));
                }
            }else{
                // End of input also exits with status 1.
                if(read == '0' || c == -1){
                    System.exit(1);
                }else
                    codeBuffer.append(read);
            }
        }
    }

    /**
     * Lists the choices from the message resources and leaves the cursor after the prompt, which
     * chooseOS then reads.
     */
    private static void printOSInfo(){
        println(sm.get("os.choose.title"), true, true);
        System.out.println(sm.get("os.choose.desc"));
        System.out.println(sm.get("os.choose.one"));
        System.out.println(sm.get("os.choose.two"));
        System.out.println(sm.get("os.choose.three"));
        System.out.println(sm.get("os.choose.four"));
        System.out.println(sm.get("os.choose.five"));
        System.out.println(sm.get("os.choose.six"));
        System.out.println(sm.get("os.choose.0"));
        System.out.print(sm.get("os.choose.tips"));
    }

    /**
     * Fills the template from readTemplate by replacing the first %d, %u, %p and %url with
     * domainhome, username, password and url; quoteReplacement keeps '$' and backslash in the
     * values literal. The result is written in the platform charset to domainhome/.tmp under the
     * service name, and its absolute path is kept in serviceFilePath for buildArg.
     */
    private static void generateServiceScript() throws IOException{
        // read templates
        String template = readTemplate();
        // replace variables with arguments
        String scripts = template.replaceFirst("%d", Matcher.quoteReplacement(domainhome))
                .replaceFirst("%u", Matcher.quoteReplacement(username))
                .replaceFirst("%p", Matcher.quoteReplacement(password))
                .replaceFirst("%url", Matcher.quoteReplacement(url));
        // create service file
        File tempdir = new File(domainhome, ".tmp");
        // mkdir creates only .tmp itself, so domainhome must already exist; checkProfile and
        // inputProfile both validate it beforehand.
        if(!tempdir.exists()&&!tempdir.mkdir())
            throw new IOException("Failed create seriviceFile.");
        File file = new File(tempdir, servicename);
        serviceFilePath = file.getAbsolutePath();
        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(file);
            fos.write(scripts.getBytes());
        }finally{
            if(fos != null)
                try{
                    fos.close();
                }catch(IOException e){
                    // ignore
                }
        }
    }

    /**
     * Read service templates from ' serverroot/templates/osservice.t'
     */
    private static String readTemplate() throws IOException{
        // The template content is decoded with the platform charset.
        File template = new File(serverroot + "/templates/osservice.t");
        byte[] bytes = new byte[0];
        FileInputStream dis = null;
        try{
            dis = new FileInputStream(template);
            bytes = new byte[dis.available()];
            dis.read(bytes);
            return new String(bytes);
        }finally{
            if(dis != null)
                try{
                    dis.close();
                }catch(IOException e){
                    // ignore
                }
        }
    }

    public static void println(String message, boolean underline, boolean addBlankLine){
        System.out.println(message);

        if(underline){// 加下划线
            for(int i = 0; i < message.length(); i++)
                if(message.charAt(i) > '\u00ff')// 假定中文占两个字符宽度
                    System.out.print("--");
                else
                    System.out.print("-");
            System.out.println("");
        }
        if(addBlankLine)
            System.out.println("");
    }

    /**
     * Centres the message between '|' borders in a row middleWidth columns wide. With middleWidth
     * 10 and a 4-column message, posStart is 3: '|' at 0, spaces at 1 and 2, the message at 3, i
     * jumps to 7 and the loop resumes at 8 with two spaces and a final '|', giving "|  ABCD  |",
     * ten characters.
     */
    public static void println(String message, boolean alignCenter, int middleWidth){
        int posStart = 0, posEnd = 0;

        if(!alignCenter){
            System.out.println(message);
            return;
        }

        int strLength = getLength(message);
        // 这种情况单独对齐，直接输出
        if((strLength + 2) >= middleWidth){
            System.out.println(message);
            return;
        }

        posStart = (middleWidth - strLength) / 2;// 居中位置的开始

        for(int i = 0; i <= middleWidth; i++){
            // 两边都是分隔符
            if(i == 0 || i == middleWidth)
                System.out.print("|");
            else{// 开始输出字符串
                if(i == posStart){
                    System.out.print(message);
                    i = i + strLength;
                }else // 否则输出空格
                    System.out.print(" ");
            }
        }
        System.out.println("");
    }

    private static int getLength(String message){
        int len = 0;
        char[] chars = message.toCharArray();
        for(char ch : chars){
            if(ch > '\u00ff')// 假设中文是两个空格
                len += 2;
            else
                len += 1;
        }
        return len;
    }

    private static void checkProfile(){
        // 默认服务名称
        if(servicename == null)
            servicename = "fensalor";
        // 卸载服务此时应该返回
        if(!install)
            return;
        if(username == null)
            username = "admin";
        if(password == null)
            password = "admin";
        if(url == null)
            url = "iiop://localhost:6888";
        if(!url.startsWith("iiop://"))
            usage();
        // Without -d the working directory is used.
        if(domainhome == null)
            domainhome = System.getProperty("user.dir");
        // A domainhome ending in bin is cut back to its parent at the last '/' or platform
        // separator, e.g. /opt/srv/domains/d1/bin becomes /opt/srv/domains/d1.
        if(domainhome.endsWith("bin"))
            domainhome = domainhome.substring(0, Math.max(domainhome.lastIndexOf('/'), domainhome.lastIndexOf(File.separatorChar)));
        // check domainhome
        Validator validator = new Validator(Validator.DOMAINHOME);
        if(!validator.validate(domainhome))
            usage();

        // serverroot defaults to the part before the domains directory, e.g. /opt/srv/domains/d1
        // gives /opt/srv; without one, to the install home.
        if(serverroot == null)
            serverroot = domainhome.indexOf("domains") > 0 ? domainhome.substring(0, domainhome.indexOf("domains") - 1) : System.getProperty("com.fensalor.home", ".");
    }

    /**
     * Prints the syntax to standard error and exits with status 1, so no caller continues after
     * it.
     */
    private static void usage(){
        System.err.println("Usage: installService [-s <serverroot>] [-d <domainhome>] [-u <username>] [-p <password>] [-url <url>]" +
                         "[-name <servicename>] [-cp <classpath> (win)]" +
                         "[-D<name>=<value> 0-*(win))][-X<jvmNonStandard> 0-*(win)]" +
                         "[-cp <classpath>]" +
                         "[-uninstall]");
        System.err.println("where the <url> has the form:");
        System.err.println("      iiop://host:port");
        System.err.println("Default: iiop://localhost:6888");
        System.exit(1);
    }
}
