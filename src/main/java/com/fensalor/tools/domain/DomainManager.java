/*
 * Keeps a list of server domains, each a name and a root folder, and builds or edits their files
 * through a scratch copy under tempfilesRoot. initialize must run first, since every path comes
 * from it; loadDomain and saveDomain move the list to and from domains.xml. To make a domain,
 * loadResourceFromTemplate or loadResourceFromDomain first fills the scratch copy. createDomain or
 * buildTemplate then edits config files inside it and turns the copy into a domain folder or a
 * template jar, and the scratch folder is deleted afterwards. Changes to the list stay in memory
 * until saveDomain writes them.
 */
package com.fensalor.tools.domain;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.jdbc.DataSourceConfig;
import com.fensalor.jdbc.JDBCConfig;
import com.fensalor.server.Config;
import com.fensalor.service.ServiceConfig;
import com.fensalor.service.ServiceConfigParser;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

public class DomainManager {
    
    /**
     * In-memory domain list: loadDomain appends to it, createDomain adds, removeDomain removes and
     * saveDomain writes it out. getDomains hands out this same list.
     */
    private List<DomainConfig> domains = Utils.newList();
    
    /** The main folder of Fensalor */
    private String fensalorHome       = null;
    
    /** The template root, contains template jar files */
    private File   templateRoot     = null;
    
    /** The folders of created domains */
    private File   domainsRoot      = null;
    
    /** The temp folder when to create or load domain */
    private File   tempfilesRoot    = null;
    
    /** The applications folder */
    private File   applicationsRoot = null;

    /** The default basic template jar file */
    private File   defaultTemplate  = null;
    
    /**
     * Set in initialize to basic.jar, the same file as defaultTemplate.
     */
    private File   defaultLiteTemplate  = null;

    /**
     * Set in initialize to cluster.jar under templateRoot.
     */
    private File   defaultFullTemplate  = null;
    
    /** User's configuration file for domains */
    private File   domainsFile      = null;
    
    /** (${FENSALOR_HOME}/${temp})/config/datasources.xml */
    private File   datasourcesFile  = null;
    
    /** (${FENSALOR_HOME}/${temp})/config/fensalor.conf */
    private File   fensalorFile       = null;
    
    /** (${FENSALOR_HOME}/${temp})/config/server.xml */
    private File   applicationsFile = null;

    /** (${FENSALOR_HOME}/${temp})/bin/setenv.cmd or (${FENSALOR_HOME}/${temp})/bin/setenv */
    private File   fensalorEnvFile    = null;

    /**
     * Derives every path from fensalorHome. A null or blank home returns false and leaves all fields
     * unchanged. The config files all point into tempfilesRoot, so they exist only after a
     * loadResource call has filled it.
     */
    public boolean initialize(String fensalorHome) {
        if (fensalorHome == null || fensalorHome.trim().length() == 0) {
            return false;
        }

        // Only the home is made absolute, and saveDomain tests domain roots against this exact
        // string; the folders below are built from the argument as given.
        this.fensalorHome       = new File(fensalorHome).getAbsolutePath();
        this.domainsRoot      = new File(fensalorHome, "domains");
        this.tempfilesRoot    = new File(fensalorHome, "tempfiles");
        this.templateRoot     = new File(fensalorHome, "templates");
        this.applicationsRoot = new File(tempfilesRoot, "applications");

        // This is the fallback loadResourceFromTemplate records on a domain that names no
        // template.
        this.defaultTemplate = new File(templateRoot, "basic.jar");
        this.defaultLiteTemplate = new File(templateRoot, "basic.jar");
        this.defaultFullTemplate = new File(templateRoot, "cluster.jar");
        this.domainsFile = new File(fensalorHome, "domains.xml");
        
        this.datasourcesFile = new File(tempfilesRoot, "config/datasources.xml");
        
        this.fensalorFile = new File(tempfilesRoot, "config/fensalor.conf");
        this.applicationsFile = new File(tempfilesRoot, "config/server.xml");
        
        // The Windows check only decides which setenv script replaceEnv edits; replaceEnv itself
        // accepts both the "set KEY=" and "KEY=" line forms.
        if (System.getProperty("os.name").startsWith("Windows")) {
            this.fensalorEnvFile = new File(tempfilesRoot, "bin/setenv.cmd");
        } else {
            this.fensalorEnvFile = new File(tempfilesRoot, "bin/setenv");
        }
        
        return true;
    }
    
    /**
     * Reads the data sources defined in the scratch datasources.xml; both loadResource methods
     * call it after filling tempfilesRoot.
     */
    private DataSourceConfig[] loadDataSources() throws Exception {
        DataSourceConfig[] items = null;
        JDBCConfig config = new JDBCConfig(datasourcesFile);
        items = config.getDataSources();
        
        return items;
    }
    
    /**
     * The deployer is given no path here; both callers set Config's server root to tempfilesRoot
     * just before calling, and the deployer's user application list is returned.
     */
    private List<J2EEApplication> loadJ2EEApplications() throws Exception {
        List<J2EEApplication> items = null;
        J2EEDeployer deployer = new J2EEDeployer();
        deployer.loadConfig();
        items = deployer.getUserApps();
        
        return items;
    }
    
    /**
     * Hands the domain's application list to a fresh deployer and saves its config. createDomain
     * and buildTemplate call it before copying or packing tempfilesRoot.
     */
    private void saveJ2EEApplications(DomainConfig config) 
        throws IOException {
        
        J2EEDeployer deployer = new J2EEDeployer();
        deployer.setUserApps(config.getApplications());
        deployer.saveConfig();
    }
    
    /**
     * Merges rather than replaces: data sources already in the file keep their stored settings,
     * and only entries whose name is absent are added. Example: the file holds A, the domain holds
     * A and B, so the written file has the old A plus B.
     */
    private void saveDataSources(DomainConfig config) throws Exception {
        File tempFile = new File(datasourcesFile.getAbsolutePath() + ".bak");

        JDBCConfig dbConfig = new JDBCConfig(datasourcesFile);
        DataSourceConfig[] items = config.getDatasources();
        
        for (int i = 0; i < items.length; i++) {
            if (dbConfig.getDataSource(items[i].getName()) == null) {
                dbConfig.addDataSource(items[i]);
            }
        }
        
        // The merged config goes to a .bak sibling first, and the move then replaces
        // datasources.xml, so an exception while writing leaves the old file untouched.
        XmlWriter pw = new XmlWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
        pw.writeXmlDeclaration("UTF-8");
        dbConfig.writeXml(pw);
        pw.close();
        
        Files.move(tempFile.toPath(), datasourcesFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    
    /**
     * Rewrites the setenv script line by line. keys and values are parallel arrays, so values
     * needs at least as many entries as keys.
     */
    private void replaceEnv(String[] keys, String[] values) throws IOException {
        File sourceFile = fensalorEnvFile;
        File targetFile = new File(fensalorEnvFile.getAbsoluteFile() + ".bak");
        
        InputStream input = null;
        OutputStream output = null;

        input = new BufferedInputStream(new FileInputStream(sourceFile));
        output = new BufferedOutputStream(new FileOutputStream(targetFile));
        DataInputStream dis = new DataInputStream(input);
        String line = null;
        while ((line = dis.readLine()) != null) {
            for (int i = 0; i < keys.length; i++) {
                // Each key is tried in turn on the current line, and a match replaces the whole
                // line, dropping whatever followed the old "=". Example: "set DOMAIN_NAME=old"
                // with value "d1" becomes "set DOMAIN_NAME=d1"; the bare "KEY=" branch handles
                // shell-style lines.
                if (line.startsWith("set " + keys[i] + "=")) {
                    line = "set " + keys[i] + "=" + values[i];
                } else if (line.startsWith(keys[i] + "=")) {
                    line = keys[i] +  "=" + values[i];
                }
            }
            // Every line, changed or not, is ended with the platform separator, so the script's
            // original line endings are not kept.
            output.write(line.getBytes());
            output.write(DomainUtil.LINE_SEP.getBytes());
        }

        output.close();
        input.close();
        dis.close();
        // Output went to the .bak file; this move puts it over the original script.
        Files.move(targetFile.toPath(), sourceFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    
    /**
     * Parses fensalor.conf into service entries, edits the listener settings in memory, then
     * writes every service back out in the same CONFIG/SERVICE layout.
     */
    private void replaceServer(ServerConfig config) throws Exception {
        ServiceConfigParser parser = new ServiceConfigParser();
        List<ServiceConfig> defaultConfig = parser.parse(fensalorFile.toURL());
        
        for (ServiceConfig sc : defaultConfig) {
            // Only services of this class get Port and SSLEnabled overwritten. SecurePort is set
            // only when SSL is on, so turning SSL off leaves any existing SecurePort attribute as
            // it was.
            if (sc.getClassName().equals("com.fensalor.net.Muxer")) {
                Map<String, String> map = sc.getAttributes();
                map.put("Port", String.valueOf(config.getPort()));
                map.put("SSLEnabled", String.valueOf(config.isEnabledSSL()));
                if (config.isEnabledSSL()) {
                    map.put("SecurePort", String.valueOf(config.getSSLPort()));
                }
            }
        }
        
        // Created next to fensalorFile so the final rename stays within one folder.
        File tempOrig = File.createTempFile("config", null, fensalorFile.getParentFile());
        
        // Write 
        XmlWriter pw = new XmlWriter(new OutputStreamWriter(
                new FileOutputStream(tempOrig), "UTF-8"), 4);
        
        pw.writeXmlDeclaration("UTF-8");
        pw.writeln("<CONFIG>");
        pw.writeln();
        
        for (ServiceConfig sc : defaultConfig) {
            pw.writeln("<SERVICE");
            
            if (sc.getClassName() != null) { 
                pw.writeAttribute("   CLASS", sc.getClassName());
                pw.writeln();
            }
            
            if (sc.getClassPath() != null) { 
                pw.writeAttribute("   CLASSPATH", sc.getClassPath());
                pw.writeln();
            }
            
            if (sc.getName() != null) { 
                pw.writeAttribute("   NAME", sc.getName());
                pw.writeln();
            }
            
            if (sc.getDescription() != null) { 
                pw.writeAttribute("   DESCRIPTION", sc.getDescription());
                pw.writeln();
            }
            
            pw.writeln("    >");
            pw.indentPlus();
            
            // Types and values are parallel lists, and each index becomes one ARG element.
            List<String> types = sc.getArgumentTypes();
            List<Object> values = sc.getArgumentValues();
            if (types != null) {
                for (int i = 0; i < types.size(); i++) {
                    String type = types.get(i);
                    Object value = values.get(i);

                    pw.write("<ARG");
                    pw.writeAttribute("TYPE", type);
                    pw.writeAttribute("VALUE", String.valueOf(value));
                    pw.writeln("/>");
                }
            }
            
            Map<String, String> map = sc.getAttributes();
            if (map != null) {
                // Both arrays come from the same map with no change between the two calls, so
                // index i pairs a key with its own value.
                Object[] valueArray = map.values().toArray();
                Object[] keyArray = map.keySet().toArray();
                for (int i = 0; i < map.size(); i++) {
                    pw.write("<ATTRIBUTE");
                    pw.writeAttribute("NAME", (String) keyArray[i]);
                    pw.writeAttribute("VALUE", (String) valueArray[i]);
                    pw.writeln("/>");

                }
            }

            pw.indentMinus();

            pw.writeln("</SERVICE>");
            pw.writeln();
        }
        pw.writeln("</CONFIG>");
        
        pw.close();
        // Swaps the fully written temp file in for fensalor.conf only after pw.close has finished.
        Files.move(tempOrig.toPath(), fensalorFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
 
    /**
     * Appends every DOMAIN from domains.xml without clearing the list, so a second call duplicates
     * entries. Only the PATH attribute is kept; a relative PATH is resolved against the home
     * folder.
     */
    public void loadDomain() throws Exception {
        DomainConfig             domain = null;
        
        // Load the domains file
        URL domainsUrl = domainsFile.toURL();
        // The take calls read strictly in document order: CONFIG, then DOMAINS, then each DOMAIN
        // with its ATTRIBUTE children.
        XmlReader reader = XmlReader.open(new InputSource(domainsUrl.toString()));
        
        reader.takeStart("CONFIG");
        reader.takeStart("DOMAINS");
        
        while (reader.atStart("DOMAIN")) {
            reader.takeStart("DOMAIN");
            
            domain = new DomainConfig();
            domain.setName(reader.takeAttribute("NAME"));
            
            while (reader.atStart("ATTRIBUTE")) {
                // Takes the next start tag whatever its name; the atStart check above has already
                // confirmed it is ATTRIBUTE.
                reader.takeStart();
                
                String name = reader.takeAttribute("NAME");
                String value = reader.takeAttribute("VALUE");
                // Attributes with any other NAME are read and dropped.
                if (name.equals("PATH")) {
                    domain.setRoot(new File(value).isAbsolute() ? value : new File(fensalorHome, value).getPath());
                }
                reader.takeEnd();
            }
            
            domains.add(domain);
            reader.takeEnd("DOMAIN");
        }
        reader.takeEnd("DOMAINS");
        reader.takeEnd("CONFIG");
        reader.close();
    }
    
    /**
     * A root inside fensalorHome is stored relative, with forward slashes. Example: home
     * "/opt/as", root "/opt/as/domains/d1" gives "domains/d1". Other roots are written unchanged.
     */
    public void saveDomain() throws Exception {
        FileWriter fw = null;
        XmlWriter pw = null;
        
        fw = new FileWriter(domainsFile);
        pw = new XmlWriter(fw);
        
        pw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pw.writeln();
        
        // Write. 
        pw.writeStartTag("CONFIG");
        pw.writeStartTag("DOMAINS");
        DomainConfig domainConf = null;
        for (Iterator<DomainConfig> iter = domains.iterator(); iter.hasNext();) {
            domainConf = iter.next();
            pw.writeStartTag("DOMAIN");
            pw.writeAttribute("NAME", domainConf.getName());
            
            pw.writeStartTag("ATTRIBUTE");
            pw.writeAttribute("NAME", "PATH");
            // The separator is appended so that a sibling such as "/opt/asx/d1" is not taken for a
            // folder inside "/opt/as".
            if (domainConf.getRoot().startsWith(fensalorHome + File.separator)) {
                String value = domainConf.getRoot().substring(fensalorHome.length());
                // Backslashes become "/" so the stored relative path has one form on every
                // platform.
                value = value.replace('\\', '/');
                if (value.startsWith("/")) {
                    value = value.substring(1);
                }
                pw.writeAttribute("VALUE", value);
            } else {
                pw.writeAttribute("VALUE", domainConf.getRoot());
            }
            pw.writeEndTag("ATTRIBUTE");
            
            pw.writeEndTag("DOMAIN");
        }
        pw.writeEndTag("DOMAINS");
        pw.writeEndTag("CONFIG");
        
        pw.close();
        fw.close();
    }
    
    /**
     * Replaces the scratch folder with the unpacked template jar, points the server root at it,
     * and reads its data sources and applications into the domain.
     */
    public void loadResourceFromTemplate(DomainConfig domain) throws Exception {
        if (domain.getTemplate() == null) {
            domain.setTemplate(defaultTemplate.getAbsolutePath());
        }
        // Old scratch contents go first so files from an earlier load cannot mix with the new
        // template.
        FileUtil.removeDir(tempfilesRoot);
        FileUtil.unpackJarFile(new File(domain.getTemplate()), tempfilesRoot);
        Config.setServerRoot(tempfilesRoot.getAbsolutePath());

        domain.setDatasources(loadDataSources());
        domain.setApplications(loadJ2EEApplications());
    }
    
    /**
     * Works like loadResourceFromTemplate, but the scratch folder becomes a copy of an existing
     * domain's root, so data sources and applications are read from that domain's own files.
     */
    public void loadResourceFromDomain(DomainConfig domain) throws Exception {
        FileUtil.removeDir(tempfilesRoot);
        FileUtil.copyDir(new File(domain.getRoot()), tempfilesRoot);
        Config.setServerRoot(tempfilesRoot.getAbsolutePath());

        domain.setDatasources(loadDataSources());
        domain.setApplications(loadJ2EEApplications());
    }
    
    /**
     * A loadResource call must come first, because every edit below targets the scratch copy. The
     * copy to the domain root comes after all edits; any edit made later would not reach the
     * domain. The domain joins the list only in memory until saveDomain runs.
     */
    public void createDomain(DomainConfig domain) throws Exception {
        // Create a space for domain
        File file = new File(domain.getRoot());
        if (!file.exists()) {
            file.mkdirs();
        }

        // Replace varible's value in setenv
        replaceEnv(new String[]{"FENSALOR_HOME", "DOMAIN_HOME", "DOMAIN_NAME"}, new String[]{fensalorHome, file.getAbsolutePath(), domain.getName()});
        
        // Replace server port in fensalor.conf
        replaceServer(domain.getServer());
        
        // Replace datasources in datasources.xml
        saveDataSources(domain);

        // Replace applications in server.xml
        saveJ2EEApplications(domain);
        
        // Copy files
        FileUtil.copyDir(tempfilesRoot, file);

        // Change the permission in unix
        String binFolder = new File(file, "bin").getAbsolutePath();
        // Marks everything under the domain's bin folder executable. The boolean result is not
        // checked, so creation goes on even if chmod fails.
        DomainUtil.changePermission("+x", binFolder);
        
        // Add to domains
        domains.add(domain);
        
        // Remove temp files
        FileUtil.removeDir(tempfilesRoot);
    }
    
    /**
     * With clear false the domain's folder is deleted from disk; with clear true only the list
     * entry goes. A blank name returns quietly, but an unknown name throws. If names repeat, the
     * last match is removed, and only from memory until saveDomain.
     */
    public void removeDomain(String domainName, boolean clear) throws Exception {
        DomainConfig remove = null;
        
        if (domainName == null || domainName.trim().length() == 0) {
            return;
        }
        
        for (DomainConfig domain : domains) {
            if (domain.getName().equals(domainName)) {
                remove = domain;
            }
        }

        // Not found the domain
        if (remove == null) {
            throw new Exception("The domain can't be found.");
        }
        
        if (!clear) {
            FileUtil.removeDir(new File(remove.getRoot()));
        }
        
        domains.remove(remove);
    }
    
    /**
     * Packs the scratch copy after writing the domain's data sources and applications into it; the
     * setenv script and fensalor.conf are packed as loaded, not edited.
     */
    public void buildTemplate(DomainConfig domain) throws Exception {
        // Replace datasources in datasources.xml
        saveDataSources(domain);
        
        // Replace applications in server.xml
        saveJ2EEApplications(domain);
        
        // The jar sits beside the domain root. Example: root "/opt/as/templates/t1" gives
        // "/opt/as/templates/t1.jar".
        File zipFile = new File(domain.getRoot() + ".jar");
        FileUtil.makeJarFile(zipFile, tempfilesRoot);
        
        FileUtil.removeDir(tempfilesRoot);
    }
    
    /**
     * Drops a loaded template or domain copy that no create or build consumed.
     */
    public void cleanup() {
        FileUtil.removeDir(tempfilesRoot);
    }
    
    /**
     * Returns the live list, so changes made by callers are written by the next saveDomain.
     */
    public List<DomainConfig> getDomains() {
        return domains;
    }

    public File getTemplateRoot() {
        return templateRoot;
    }
    
    public File getApplicationsRoot() {
        return applicationsRoot;
    }
    
    public File getDefaultTemplate() {
        return defaultTemplate;
    }
    
    public File getDomainsRoot() {
        return domainsRoot;
    }
    
    public File getDefaultLiteTemplate() {
        return defaultLiteTemplate;
    }
    
    public File getDefaultFullTemplate() {
        return defaultFullTemplate;
    }
}
