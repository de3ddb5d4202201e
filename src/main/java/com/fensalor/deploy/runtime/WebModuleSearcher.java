/*
 * Finds the classes in a web module that the registered detectors care about, and hands each
 * detector the matching Class objects. search() opens the discovery ini file under the module's
 * extend directory and scans WEB-INF/classes. If the file has a jar-list section, it then walks
 * the fragments: it reuses a jar's recorded matches when the jar's checksum is unchanged and
 * rescans the jar otherwise. Finally it saves the file and loads the matched names through the
 * module's class loader. Detectors must be registered and prepare() called before search(),
 * because the interest table is built only once. Matches build up per detector in
 * detector2classesMap, in the order they are found.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.IniFile;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class WebModuleSearcher {
    /**
     * Cache file kept in the module's extend directory, so unchanged fragment jars need not be
     * rescanned.
     */
    private static final String INIFILE_NAME = ".moduleDiscovery";
    /**
     * Section that maps each jar's file name in WEB-INF/lib to the checksum it had when it was
     * last scanned.
     */
    private static final String JAR_LIST_SECTION_NAME = "__jarFileList";
    /**
     * Joins a lib file name and a detector class name into a per-jar result section name.
     */
    private static final char FILE_SECTION_NAME_SEPARATOR = '-';

    /**
     * Keyed by class name, so a second detector of the same class replaces the first. Insertion
     * order fixes the order of detectorInterests and of fillDetectors.
     */
    private LinkedHashMap<String, IWebModuleDetector> detectors = new LinkedHashMap<String, IWebModuleDetector>();

    /**
     * Built by prepare() with one entry per registered detector; detectors registered after
     * prepare() are never matched against classes.
     */
    private DetectorInterest[] detectorInterests;
    private Map<IWebModuleDetector, LinkedHashSet<String>> detector2classesMap = new HashMap<IWebModuleDetector, LinkedHashSet<String>>();

    private WebModule webApp;
    private File moduleFile; // 当前正在扫描的模块

    /**
     * Created in search() before scan(), because analyze writes jar results into it.
     */
    private IniFile iniFile;

    private StringManager sm = StringManager.getManager();

    public WebModuleSearcher(WebModule webApp, File moduleFile) {
        this.webApp = webApp;
        this.moduleFile = moduleFile;
    }

    /**
     * helper method, prepare the searcher for later work
     */
    void prepare() {
        // Detectors must be in place before their interests are read into the table.
        initDetectors();
        prepareDetectorInterests();
    }

    /**
     * register a detector, keyed by its class name
     * 
     * @param detector the detector
     */
    void registerDetector(IWebModuleDetector detector) {
        detectors.put(detector.getClass().getName(), detector);
    }

    /**
     * helper method, eval the interests of detectors, when a class is been read and among the its 'interests', it will
     * be passed to the detector.
     */
    private void prepareDetectorInterests() {
        detectorInterests = new DetectorInterest[detectors.size()];
        int i = 0;
        for (IWebModuleDetector detector : detectors.values()) {
            detectorInterests[i++] = new DetectorInterest(detector);
        }
    }

    /**
     * helper method, init internal detectors
     */
    private void initDetectors() {
    }

    /**
     * analyze a class file
     * 
     * @param stream the input stream of the class file build from, required not null
     * @param className the class name
     * @param webInfLibName the file name(not include the device name) of the web-inf/lib file, or null if this class
     *                      is not inside web-inf/lib
     * @return whether any detector is interested in the class
     */
    private boolean analyze(InputStream stream, String className, String webInfLibName) throws IOException {
        SimpleClassReader.ClassInfo info;
        try {
            info = SimpleClassReader.readClass(stream);
        } catch (ClassFormatError e) {
            // An unreadable class is logged and treated as matching no detector, so the scan
            // carries on.
            webApp.getLogger().warning("Class Format Error : " + className, e);
            return false;
        }

        // detect this class by each detector.
        Set<IWebModuleDetector> interested = detectorsWhoCare(info);
        if (interested != null && interested.size() > 0) {
            for (IWebModuleDetector detector : interested) {
                // The set ignores repeats, so a class found both in WEB-INF/classes and in a
                // cached section is listed once.
                classesList(detector).add(className);
                // Only jar classes are recorded. WEB-INF/classes and directory fragments are
                // rescanned on every search. The class name is both key and value, so repeats
                // collapse.
                if (webInfLibName != null) {
                    iniFile.setProperty(getSectionName(webInfLibName, detector), className, className);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * helper method, determine a class's detectors by its simple read info
     * 
     * @param info the class read info
     * @return all the detectors which are interested in this class
     * @throws IOException anything there
     */
    private Set<IWebModuleDetector> detectorsWhoCare(SimpleClassReader.ClassInfo info) throws IOException {
        Set<IWebModuleDetector> interested = Utils.newSet();
        for (DetectorInterest interest : detectorInterests) {
            // A superclass match skips the interface and annotation checks. Interest names are
            // stored with slashes, so the ClassInfo values are compared in that form.
            if (interest.superClasses.contains(info.superClass)) {
                interested.add(interest.detector);
            }
            else {
                for (String interfaceName : interest.interfaces) {
                    if (info.interfaces.contains(interfaceName)) {
                        interested.add(interest.detector);
                    }
                }
                for (String annotationName : interest.annotations) {
                    if (info.annotations.contains(annotationName)) {
                        interested.add(interest.detector);
                    }
                }
            }
        }
        return interested;
    }

    public void search() throws IOException {
        if (VMOptions.getModuleDiscoveryCharset() != null)
            iniFile = new IniFile(webApp.getExtendDir()+File.separator+INIFILE_NAME,
                                  VMOptions.getModuleDiscoveryCharset(), false);
        else
            iniFile = new IniFile(webApp.getExtendDir()+File.separator+INIFILE_NAME,false);
        // Scanning runs before the extend directory is created; mkdirs follows so that save() has
        // a place to write.
        scan();
        if (!webApp.getExtendDir().exists()) {
            webApp.getExtendDir().mkdirs();
        }
        iniFile.save();
        // Classes are loaded only after every source has been scanned and the cache saved.
        fillDetectors();
    }

    private void fillDetectors() throws IOException {
        for (IWebModuleDetector detector : detectors.values()) {
            LinkedHashSet<String> classNames = classesList(detector);
            LinkedHashSet<Class<?>> classes = new LinkedHashSet<Class<?>>();
            for (String className : classNames) {
                // Names that fail to load come back as null and are left out, so a detector may
                // get fewer classes than were detected.
                Class<?> clazz = loadClass(className);
                if (clazz != null) {
                    classes.add(clazz);
                }
            }
            // Every detector gets a set, which is empty when nothing matched.
            detector.setSatisfactoryClasses(classes);
        }
    }

    /**
     * Catches any Throwable, including linkage errors, and returns null so that one bad class does
     * not stop the others.
     */
    private Class<?> loadClass(String className) {
        Class<?> clz = null;
        try {
            clz = webApp.getClassLoader().loadClass(className);
        } catch (Throwable e) {
            System.out.println("unable to load the suspect detectable class: " + className);
        }
        return clz;
    }

    private void loadAndAnalyzeDataFile() throws IOException {
        // Keys are lib file names and values are checksums as strings; when this section is
        // absent, no fragment is scanned or read from the cache.
        Map jarFileSection = iniFile.getSection(JAR_LIST_SECTION_NAME);
        if (jarFileSection != null) {
            List<String> orderedLibs = webApp.getOrderedLibs();
            Set<String> libNames = new HashSet<String>(orderedLibs);

            LinkedHashSet<WebFragmentInfo> fragments = webApp.getFragments();

            // clear non-exist entries
            jarFileSection.keySet().retainAll(libNames);

            Set<String> detectorNames = Utils.newSet();
            for (IWebModuleDetector detector : detectors.values()) {
                detectorNames.add(detector.getClass().getName());
            }
            // clear the unwanted entries, include libNames and
            // detetor names..
            // the section name : libName-detectorClassName
            // the key value of uses the classname detected to avoid of
            // duplicate
            Set<String> sectionNames = new HashSet<String>(iniFile.getSectionNames());
            for (String sectionName : sectionNames) {
                // The last separator is used because lib names may contain '-' and class names
                // cannot. For example, "foo-bar.jar-com.x.Det" splits into "foo-bar.jar" and
                // "com.x.Det".
                int separateText = sectionName.lastIndexOf(FILE_SECTION_NAME_SEPARATOR);
                // Any section without a separator, other than the jar list, has no known use and
                // is removed.
                if (separateText == -1) {
                    if (!JAR_LIST_SECTION_NAME.equals(sectionName)) {
                        iniFile.removeSection(sectionName);
                    }
                } else {
                    String libName = sectionName.substring(0, separateText);
                    String detectorName = sectionName.substring(separateText + 1);
                    if (!libNames.contains(libName) || !detectorNames.contains(detectorName)) {
                        iniFile.removeSection(sectionName);
                    }
                }
            }
            for (WebFragmentInfo frag : fragments) {
                File fragJarFile = frag.getJarFile();
                if (isLegalFile(fragJarFile)) {
                    String fileNameInWebInfLib = WebModule.getFileNameInWebInfLib(fragJarFile);
                    String currentSum = String.valueOf(FileUtil.checkSum(fragJarFile));
                    String recordedSum = (String) jarFileSection.get(fileNameInWebInfLib);
                    // recordedSum is null for a jar never seen before, so the comparison fails and
                    // the jar is scanned.
                    if (currentSum.equals(recordedSum)) {
                        // the file no changes, read the data
                        // line out
                        for (IWebModuleDetector detector : detectors.values()) {
                            String sectionName = getSectionName(fileNameInWebInfLib, detector);
                            Map section = iniFile.getSection(sectionName);
                            if (section != null && section.size() > 0) {
                                // The section values are the class names that analyze stored when
                                // this jar was last scanned.
                                classesList(detector).addAll(section.values());
                            }
                        }
                    } else {

                        // The new checksum is recorded and the old per-detector sections are
                        // dropped before rescanning, so classes removed from the jar do not
                        // linger.
                        iniFile.setProperty(JAR_LIST_SECTION_NAME, fileNameInWebInfLib, currentSum);
                        for (IWebModuleDetector detector : detectors.values()) {
                            iniFile.removeSection(getSectionName(fileNameInWebInfLib, detector));
                        }
                        JarFile jfile = new JarFile(fragJarFile);
                        try {
                            scanJar(fragJarFile, jfile);
                        } finally {
                            jfile.close();
                        }
                    }
                } else if (fragJarFile.isDirectory()) {// directory fragment
                    // Directory fragments have no checksum and are scanned in full each time, with
                    // nothing cached.
                    scanDir(fragJarFile, "");
                }
            }
        }
    }

    /**
     * Returns true only for a non-directory that opens as a jar; the JarFile is closed right away.
     */
    private boolean isLegalFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            return false;
        }
        JarFile jfile = null;
        try {
            jfile = new JarFile(file);
            return true;
        } catch (IOException ioe) {
            return false;
        } finally {
            if (jfile != null) {
                try {
                    jfile.close();
                } catch (IOException ioe) {
                    ;
                }
            }
        }
    }

    /**
     * Creates the set on first use, so callers never see null.
     */
    private LinkedHashSet<String> classesList(IWebModuleDetector detector) {
        if (!detector2classesMap.containsKey(detector)) {
            LinkedHashSet<String> classNames = new LinkedHashSet<String>();
            detector2classesMap.put(detector, classNames);
        }
        return detector2classesMap.get(detector);
    }

    private String getSectionName(String libFileName, IWebModuleDetector detector) {
        return libFileName + FILE_SECTION_NAME_SEPARATOR + detector.getClass().getName();
    }

    private void scan() throws IOException {
        File classesDir = new File(moduleFile, "WEB-INF" + File.separator + "classes");
        if (classesDir.isDirectory()) { // may be fragment and not exist
            scanDir(classesDir, "");
        }

        loadAndAnalyzeDataFile();
    }

    private void scanDir(File dir, String parentDirectory) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Builds a path with a leading separator, for example "/com/x/A.class" for a class
                // two levels down.
                String sn = parentDirectory + File.separator + f.getName();
                if (f.isDirectory()) {
                    scanDir(f, sn);
                } else {
                    if (f.getName().endsWith(".class")) {
                        analyze(f, sn);
                    }
                }
            }
        }

    }

    private void scanJar(File jarFile, JarFile jfile) throws IOException {
        for (Enumeration<JarEntry> entries = jfile.entries(); entries.hasMoreElements();) {
            JarEntry entry = entries.nextElement();
            if (entry.getName().endsWith(".class")) {
                analyze(jarFile, jfile, entry);
            }
        }
    }

    /**
     * Turns the relative path into a class name. "/com/x/A.class" loses the leading separator,
     * becomes "com.x.A.class", and then loses its last six characters to give "com.x.A".
     */
    private boolean analyze(File classFile, String sn) throws IOException {
        InputStream input = new FileInputStream(classFile);
        if (sn.startsWith(File.separator)) {
            sn = sn.substring(1);
        }
        // Backslashes are turned into the platform separator before the separator is swapped for
        // dots.
        String name = sn.replace("\\", File.separator);
        String className = name.replace(File.separatorChar, '.').substring(0, name.length() - 6);
        try {
            return analyze(input, className, null);
        } finally {
            input.close();
        }

    }

    /**
     * Jar entry names always use '/', so "com/x/A.class" becomes "com.x.A". The lib file name ties
     * the result to that jar's cache section.
     */
    private boolean analyze(File jarFile, JarFile jfile, JarEntry entry) throws IOException {
        InputStream input = jfile.getInputStream(entry);
        String entryName = entry.getName();
        return analyze(input, entryName.substring(0, entryName.length() - 6).replace('/', '.'),
            WebModule.getFileNameInWebInfLib(jarFile));
    }

    /**
     * Looks up by detector class name, the same key that registerDetector uses.
     */
    public IWebModuleDetector getDetector(String detectorName) {
        return detectors.get(detectorName);
    }

    /**
     * One detector's interests, converted once into the forms the class reader reports, so that
     * matching is a set lookup.
     */
    private static class DetectorInterest {
        Set<String> superClasses = Utils.newSet();
        Set<String> interfaces = Utils.newSet();
        Set<String> annotations = Utils.newSet();

        IWebModuleDetector detector;

        DetectorInterest(IWebModuleDetector detector) {
            this.detector = detector;
            // Each of the three arrays may be null, which means no interest of that kind.
            String[] scs = detector.interestedSuperClasses();
            if (scs != null) {
                for (String sc : scs) {
                    superClasses.add(sc.replace('.', '/'));
                }
            }
            String[] ins = detector.interestedInterfaces();
            if (ins != null) {
                for (String in : ins) {
                    interfaces.add(in.replace('.', '/'));
                }
            }
            String[] as = detector.interestedAnnotations();
            if (as != null) {
                for (String a : as) {
                    // annotations are matched by their type descriptor form
                    annotations.add("L" + a.replace('.', '/') + ";");
                }
            }
        }
    }

}
