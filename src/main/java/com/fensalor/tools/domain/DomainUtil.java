/*
 * Console helpers for an interactive domain tool: printing plain, framed or underlined lines,
 * prompting on System.in until the input passes a check or a default applies, simple file and port
 * checks, and a recursive chmod. The line readers drain already-typed bytes with readFinished
 * after each line, and readString also does so before prompting, so stray input does not answer
 * the next question. End of input with nothing read throws EOFException, which ends any retry
 * loop.
 */
package com.fensalor.tools.domain;

import com.fensalor.util.StringManager;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class DomainUtil {
    
    /**
     * Platform line separator; DomainManager ends every rewritten setenv line with it.
     */
    public static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * Supplies the localized prompt and message texts that readPath shows.
     */
    private static StringManager sm = StringManager.getManager();
    
    /**
     * Print Methods
     * ----------------------------------------------
     */
    public static void println(String line) {
        System.out.println(line);
    }
    
    /**
     * With single set, draws the text centred between "|" borders across width+1 columns;
     * otherwise, or when the text plus two borders would not fit, prints it plain. Example: width
     * 20 and "abc" (length 3) give basePos (20-3)/2 = 8, so the text fills columns 8 to 10 and the
     * borders sit at 0 and 20.
     */
    public static void println(String line, boolean single, int width) {
        if (!single) {
            println(line);
            return;
        }
        
        int len = getLength(line);
         
        if (len + 2 >= width) {
            println(line);
            return;
        }
        
        int basePos = (width - len) / 2;
        
        for (int i = 0; i <= width; i++) {
            if (i == 0 || i == width) {
                print("|");
                continue;
            }
            
            if (i == basePos && len > 0) {
                // Advancing by len - 1 skips the columns the text used; the loop's own i++ moves
                // past the last of them.
                print(line); i += len - 1;
            } else {
                print(" ");
            }
        }
        println("");
    }
    
    /**
     * Counts characters above 255 as two columns and all others as one, e.g. two such characters
     * plus "ab" give 6.
     */
    private static int getLength(String line) {
        int len = 0;
        char[] l = line.toCharArray();
        
        for (char ch : l) {
            if (ch > 255) {
                len += 2;
            } else {
                len += 1;
            }
        }
        return len;
    }

    /**
     * Prints the line, then with under set a row of dashes of matching width (two dashes per
     * character above 255), then with blank set an empty line.
     */
    public static void println(String line, boolean under, boolean blank) {
        System.out.println(line);
        if (under) {
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) > 255) {
                    print("--");
                } else {
                    print("-");
                }
            }
            println("");
        }
        if (blank) {
            println("");
        }
    }
    
    public static void print(String line) {
        System.out.print(line);
    }
    
    /**
     * 
     * Input reader Methods
     * ----------------------------------------------
     * 
     */
    public static int readInt(String info, int min, int max) 
        throws IOException {
        // Passing -1 means no default, so an empty answer is asked again.
        return readInt(info, min, max, -1);
    }
    
    public static void err(String text) {
        System.err.println(text);
    }
    
    /**
     * Loops until the answer is a whole number in [min, max]. An empty answer returns defaultInt
     * unless it is -1, which stands for no default, so -1 itself cannot serve as a default.
     */
    public static int readInt(String info, int min, int max, int defaultInt)
        throws IOException {
        int result = -1;
        String line = null;
        while (true) {
            line = readString(info);
            if (line.length() == 0 && defaultInt != -1) {
                return result = defaultInt;
            }
            
            // The pattern also matches "", hence the length test. Digit strings too large for an
            // int fail to parse and re-prompt.
            if (isNumeric(line) && line.length() != 0) {
                try {
                    result = Integer.valueOf(line);
                } catch (NumberFormatException e) {
                    continue;
                }
                if ((result >= min) && (result <= max)) {
                    break;
                }
            }
        }
        return result;
    }
    
    public static String readString(String info)
        throws IOException {
        return readString(info, null);
    }
    
    /**
     * With withBlank false, empty or all-space answers re-prompt; with it true, the first answer
     * is returned as typed.
     */
    public static String readString(String info, boolean withBlank) 
        throws IOException {
        String line = null;
        while (true) {
            line = readString(info);
            if (line.trim().length() != 0 || withBlank) {
                break;
            }
        }
        return line;
    }

    /**
     * Prompts, reads bytes until '\n', '\r' or end of input, and substitutes defaultStr when
     * nothing was typed. Each byte becomes one char.
     */
    public static String readString(String info, String defaultStr)
        throws IOException {
        StringBuffer s = new StringBuffer();
        print(info);
        // Discards anything typed before the prompt appeared.
        readFinished();
        
        char ch = 0;
        while (true) {
            int c = System.in.read();
            // End of input with nothing read throws EOFException; with partial text it returns
            // that text.
            if (c == -1) {
                if (s.length() == 0) {
                    throw new EOFException();
                }
                break;
            }
            ch = (char) c;
            if (ch == '\n' || ch == '\r') {
                break;
            }
            s.append(ch);
        }
        // Drains the rest of the line, such as a '\n' that follows '\r', when it is already
        // available, so it does not reach the next read.
        readFinished();
        
        // Filled by default value
        if (defaultStr != null && s.length() == 0) {
            s.append(defaultStr);
        }
        
        return s.toString();
    }
    
    /**
     * Repeats until the path exists, or until the user agrees and mkdirs creates it. Declining
     * shows the tips and asks again; a failed create shows the error and asks again.
     */
    public static String readPath(String info, String defaultStr)  
        throws IOException {
        String line = null;
        while (true) {
            line = readString(info, defaultStr);
            if (isValidPath(line)) {
                break;
            }
            
            if (!readBoolean(sm.get("main.util.directory.question"))) {
                println(sm.get("main.util.directory.tips"), false, true);
                continue;
            }
            
            if (makeDir(line)) {
                break;
            } else {
                println(sm.get("main.util.directory.error"), false, true);
            }
        }
        return line;
    }
    
    /**
     * Accepts 0 to 65535; unlike the overload with a default, an empty answer just re-prompts.
     */
    public static int readPort(String info) 
        throws IOException {
        int port = -1;
        String line = null;
        
        while (true) {
            line = readString(info);
            if (isNumeric(line) && line.trim().length() > 0) {
                try {
                    port = Integer.valueOf(line);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (port >= 0 && port <= 65535) {
                    break;
                }
            }
        }
        return port;
    }
    
    /**
     * An empty answer takes defaultPort, which must then pass the same numeric and range checks,
     * or the prompt repeats.
     */
    public static int readPort(String info, String defaultPort)
        throws IOException {
        int port = -1;
        String line = null;
        
        while (true) {
            line = readString(info, defaultPort);
            if (isNumeric(line) && line.trim().length() > 0) {
                try {
                    port = Integer.valueOf(line);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (port >= 0 && port <= 65535)
                {
                    break;
                }
            }
        }
        return port;
    }
    
    public static boolean readBoolean(String info) 
        throws IOException {
        return readBoolean(info, false, false);
    }
    
    public static boolean readBoolean(String info, boolean hasDefault) 
        throws IOException {
        return readBoolean(info, true, hasDefault);
    }
    
    /**
     * def decides whether an empty answer returns defaultBool; otherwise empty input repeats. y,
     * yes, n and no are accepted in any case, and anything else re-prompts with the "(yes|no)"
     * hint.
     */
    private static boolean readBoolean(String info, boolean def, boolean defaultBool) 
        throws IOException {
        
        boolean res = false;
        StringBuffer buf = new StringBuffer();
        
        print(info + " (Y|N): ");
        while (true) {
            char ch = 0;
            buf.setLength(0);
            while (true) {
                int c = System.in.read();
                // Same end-of-input rule as readString.
                if (c == -1) {
                    if (buf.length() == 0) {
                        throw new EOFException();
                    }
                    break;
                }
                ch = (char) c;
                if (ch == '\n' || ch == '\r') {
                    break;
                }
                buf.append(ch);
            }
            
            readFinished();
            
            if (buf.toString().equalsIgnoreCase("y") || 
                    buf.toString().equalsIgnoreCase("yes")) {
                res = true;
                break;
            }
            
            if (buf.toString().equalsIgnoreCase("n") || 
                    buf.toString().equalsIgnoreCase("no")) {
                res = false;
                break;
            }
            
            if (buf.length() == 0 && def) {
                res = defaultBool;
                break;
            }
            
            print(info + " (yes|no): ");
        }
        
        return res;
    }
    
    /**
     * Reads and drops only bytes already available, so it never blocks waiting for typing.
     */
    public static void readFinished() throws IOException {
        while (System.in.available() > 0) {
            System.in.read();
        }
    }
    
    /**
     * Validate Methods
     * ----------------------------------------------
     */
    public static boolean isValidPath(String path) {
        // Only tests existence, so a plain file passes as well as a folder.
        File file = new File(path);
        return file.exists();
    }
    
    /**
     * A folder counts when it has WEB-INF/web.xml, or, when it has no WEB-INF,
     * META-INF/application.xml; a WEB-INF without web.xml fails without the META-INF check. A
     * plain file is judged only by a .war or .ear name ending.
     */
    public static boolean isValidJ2EEApp(String j2eeAppPath) {
        File file = new File(j2eeAppPath);
        if (!file.exists()) {
            return false;
        }
        
        if (file.isDirectory()) {
            // Dir
            File webDir = new File(file, "WEB-INF");
            if (webDir.exists()) {
                File webXml = new File(webDir, "web.xml");
                return webXml.exists();
            }
            
            File metaDir = new File(file, "META-INF");
            if (metaDir.exists()) {
                File appXml = new File(metaDir, "application.xml");
                return appXml.exists();
            }
        } else {
            // File
            String name = file.getName();
            if (name.endsWith(".war") || name.endsWith(".ear")) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean makeDir(String path) {
        return (new File(path)).mkdirs();
    }
    
    /**
     * Range check of 0 to 65535 on the given int.
     */
    public static boolean isValidPort(int port) {
        int num = -1;
        try {
            num = Integer.valueOf(port);
        } catch (Throwable t) {
        }
        return num >= 0 && num <= 65535;
    }
    
    /**
     * Returns the last path element without separators. Example: "/opt/as/domains/d1/" has the
     * parent "/opt/as/domains", leaving "/d1/" and then "d1".
     */
    public static String getFolderName(String path) {
        String result = path;
        String root = new File(result).getParent();
        
        if (root != null && result.indexOf(root) == 0) {
            result = result.substring(root.length());
            if (result.startsWith("\\") || result.startsWith("/")) {
                result = result.substring(1);
            }
        }
        
        if (result.endsWith("\\") || result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        
        return result;
    }
    
    public static boolean isNumeric(String num) {
        // The "*" lets the empty string match, so callers check the length themselves.
        Pattern p = Pattern.compile("[0-9]*");
        return p.matcher(num).matches();
    }
    
    /**
     * Like isValidPath, it only tests that something exists at the path.
     */
    public static boolean isValidTemplateFile(String path) {
        File file = new File(path);
        return file.exists();
    }
    
    /**
     * The command is passed as an argument list, so a dirPath containing spaces reaches chmod as
     * one argument. A non-zero chmod exit, or an exec or wait failure, returns false.
     */
    public static boolean changePermission(String permission, String dirPath) {
        String[] cmd = new String[] {"chmod", "-R", permission, dirPath};
        
        try {
            return Runtime.getRuntime().exec(cmd).waitFor() == 0;
        } catch(IOException e) {
            return false;
        } catch(InterruptedException e) {
            return false;
        }
    }
}
