/*
 * Generates EJB support classes from the command line for an .ear file, an EJB .jar or a
 * directory, by opening the input as a J2EEApplication and running the inherited Environment
 * generator on each EJBModule. parseArgs must run first because it fills the option and file
 * fields that generate, generateEjb and addClass read. An archive input is unpacked into a
 * temporary directory, which the finally block and a shutdown hook both remove. Without an output
 * argument each module is only verified; with one, module contents and class files collect in
 * outputDir, an EAR also gets its other files and two rewritten descriptors, and a file output is
 * finally packed as a jar.
 */
package com.fensalor.tools.ejbgen;

import com.fensalor.deploy.runtime.AppClientModule;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.InvalidModuleException;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ModuleType;
import com.fensalor.ejb.generator.EJBGenException;
import com.fensalor.ejb.generator.Environment;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URL;
import java.util.Vector;

public class Main extends Environment {
  /**
   * Receives every message and error; main passes System.err.
   */
  PrintStream out = null;

  /**
   * Set by -nowarn; only warning() reads it, error() always prints.
   */
  boolean nowarn = false;
  /**
   * Generation mode handed to the generator: CLIENT by default, SERVER after -server or -s. VERIFY
   * is used instead when no output is given.
   */
  int mode = CLIENT;
  /**
   * Set by -classpath; when null, generate falls back to the env.class.path system property.
   */
  String classpath = null;

  /**
   * Set by parseArgs from the positional arguments; outputFile stays null when only one is given.
   */
  File inputFile = null;
  File outputFile = null;
  /**
   * Created per run by generate and deleted in its finally block; holds the input and output
   * subdirectories for archive arguments.
   */
  File tempDir = null;
  /**
   * Either the input directory itself or tempDir/input holding the unpacked archive.
   */
  File inputDir = null;
  /**
   * Either the output directory itself or tempDir/output, which is later packed into outputFile;
   * null when there is no output.
   */
  File outputDir = null;

  /**
   * The ENTRY names use '/' as archive entries do, while the FILE names use the platform separator
   * for paths under an unpacked directory.
   */
  static final String STANDARD_DESCRIPTOR_ENTRY =
    "META-INF/application.xml";
  static final String SPECIFIC_DESCRIPTOR_ENTRY =
    "META-INF/fensalor-application.xml";
  static final String STANDARD_DESCRIPTOR_FILE =
    "META-INF" + File.separator + "application.xml";
  static final String SPECIFIC_DESCRIPTOR_FILE =
    "META-INF" + File.separator + "fensalor-application.xml";
  static final String EJB_DESCRIPTOR_ENTRY =
    "META-INF/ejb-jar.xml";
  static final String EJB_DESCRIPTOR_FILE =
    "META-INF" + File.separator + "ejb-jar.xml";

  static StringManager sm = StringManager.getManager();

  public Main(PrintStream out) {
    this.out = out;
  }

  /**
   * Generate EJB classes. The input given in args can be an .ear file,
   * a .jar file, or a directory. If the output is a directory, the
   * generated classes are written into that directory. If it's a file,
   * it's packaged so that the generated classes are included in it.
   */
  public boolean generate(String[] args) {
    // parseArgs has already printed the reason, so a false result only needs to reach main's exit
    // status.
    if (!parseArgs(args))
      return false;

    Thread shutdownHook = null;

    try {
      // An archive cannot be unpacked and rewritten in place; the same directory is allowed as
      // both input and output.
      if (outputFile != null && inputFile.equals(outputFile) &&
          !inputFile.isDirectory())
        throw new EJBGenException(sm.get("main.same.file"));

      tempDir = FileUtil.makeTempDir("ear", null);

      // Deletes tempDir if the JVM shuts down before the finally block runs; the finally block
      // unregisters it after a normal removal.
      shutdownHook = new Thread() {
        public void run() {
          System.out.println("Removing " + tempDir);
          FileUtil.removeDir(tempDir);
        }
      };
      Runtime.getRuntime().addShutdownHook(shutdownHook);

      // A directory input is read in place; any other input is treated as a jar and unpacked under
      // tempDir/input.
      if (inputFile.isDirectory())
        inputDir = inputFile;
      else {
        inputDir = new File(tempDir, "input");
        inputDir.mkdirs();
        FileUtil.unpackJarFile(inputFile, inputDir);
      }

      J2EEApplication application;

      try {
        // Scan and module errors are rewrapped so the catch below reports them as ERROR and
        // returns false.
        application = J2EEApplication.open(inputDir);
      }
      catch (ScanException ex) {
        throw new EJBGenException(ex.getMessage());
      }
      catch (InvalidModuleException ex) {
        throw new EJBGenException(ex.getMessage());
      }

      // Module types other than EAR and EJB end the run as a success without generating or writing
      // any output.
      if (application.getModuleType() != ModuleType.EAR &&
          application.getModuleType() != ModuleType.EJB)
        return true;

      J2EEModule[] modules = application.getModuleList();

      // Every entry of the path is added as a URL to the application's class loader before any
      // module is processed.
      String cp = classpath;
      if (cp == null)
        cp = System.getProperty("env.class.path");

      if (cp != null) {
        DynamicClassLoader loader = application.getClassLoader();
        URL[] urls = FileUtil.getClassPath(cp);

        for (int i = 0; i < urls.length; i++)
          loader.addURL(urls[i]);
      }

      // Without an output argument outputDir stays null and generateEjb only verifies.
      if (outputFile != null) {
        if (outputFile.isDirectory())
          outputDir = outputFile;
        else {
          outputDir = new File(tempDir, "output");
          outputDir.mkdirs();
        }
      }

      // Only EJBModule entries are generated; other module kinds are at most copied by
      // copySupportFiles.
      for (int i = 0; i < modules.length; i++)
        if (modules[i] instanceof EJBModule)
          generateEjb((EJBModule)modules[i]);

      // Support files are copied before the descriptors are written, so the generated
      // application.xml and fensalor-application.xml replace the copies taken from the input.
      if (outputFile != null) {
        // Only an EAR gets the copied support files and rewritten descriptors; for a single EJB
        // module outputDir holds just the module's files and what generation writes.
        if (application.getModuleType() == ModuleType.EAR) {
          copySupportFiles(application);
          createConfigurator(application);
        }

        // A directory output is already complete; a file output is built by packing outputDir as a
        // jar.
        if (!outputFile.isDirectory())
          FileUtil.makeJarFile(outputFile, outputDir);
      }
    }
    catch (EJBGenException e) {
      // Generator and I/O failures print a one-line message and make the run fail instead of
      // propagating.
      out.println("ERROR: " + e.getMessage());

      return false;
    }
    catch (IOException e) {
      out.println("IO ERROR: " + e.toString());

      return false;
    }
    finally {
      // Runs on success and failure alike once tempDir exists; the hook is removed so it does not
      // try to delete the directory again at exit.
      if (tempDir != null) {
        FileUtil.removeDir(tempDir);
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
      }
    }
    return true;
  }

  /**
   * Handles one EJB module: verification only when there is no output, otherwise its files are
   * copied into outputDir before generation in the chosen mode.
   */
  private void generateEjb(EJBModule module)
    throws IOException, EJBGenException {
    String uri = module.getURI();

    if (uri != null && uri.length() > 0)
      out.println("Processing EJB module " + uri);

    if (outputFile == null)
      super.generate(module, VERIFY);
    else {
      // Copy input JAR to output dir
      String entry = uri.replace('/', File.separatorChar);
      File inFile = new File(inputDir, entry);

      // An unpacked module directory is copied unless it already is the output directory; a jar is
      // unpacked into outputDir.
      if (inFile.isDirectory()) {
        if (!inFile.equals(outputDir))
          FileUtil.copyDir(inFile, outputDir);
      }
      else
        FileUtil.unpackJarFile(inFile, outputDir);

      // Remove the EJB descriptor file
      if (mode == CLIENT)
        new File(outputDir, EJB_DESCRIPTOR_FILE).delete();

      // Runs after the copy, in CLIENT or SERVER mode as set by the options.
      super.generate(module, mode);
    }
  }

  public void error(String msg) {
    out.println("ERROR: " + msg + "\n");
  }

  public void warning(String msg) {
    if (!nowarn)
      out.println("WARNING: " + msg + "\n");
  }

  /**
   * Writes the given bytecode under outputDir as a .class file named after the class, for example
   * a.b.C becomes a/b/C.class, creating missing parent directories. A write failure is printed
   * with its stack trace and not rethrown; null is returned in every case, so no Class is defined
   * here.
   */
  public Class addClass(String name, byte[] data,
                        Class owner, boolean resolve) {
    String entry = name.replace('.', File.separatorChar) + ".class";
    File file = new File(outputDir, entry);

    if (!file.getParentFile().exists())
      file.getParentFile().mkdirs();

    try {
      OutputStream os = new FileOutputStream(file);
      try {
        os.write(data);
      }
      finally {
        os.close();
      }
    }
    catch (IOException ex) {
      out.println("Cannot write class file");
      ex.printStackTrace(out);
    }

    return null;
  }

  /**
   * Copies the unpacked input into outputDir except the paths of modules that are not application
   * clients, so EJB modules, which generateEjb already unpacked, are not copied again while client
   * modules and other files are.
   */
  private void copySupportFiles(J2EEApplication application)
    throws IOException {
    Vector excludes = new Vector();
    J2EEModule[] modules = application.getModuleList();

    for (int i = 0; i < modules.length; i++)
      if (!(modules[i] instanceof AppClientModule)) {
        String name = modules[i].getURI();

        excludes.add(new File(inputDir, name.replace('/', File.separatorChar)));
      }

    FileUtil.copyDir(inputDir, outputDir, excludes);
  }

  /**
   * Writes application.xml from writeClientXml and the file at SPECIFIC_DESCRIPTOR_FILE from
   * writeClientConfig, each as UTF-8 with a matching declaration, overwriting copies taken over by
   * copySupportFiles; each writer is closed in finally even when writing fails.
   */
  private void createConfigurator(J2EEApplication application)
    throws IOException {
    File staFile = new File(outputDir, STANDARD_DESCRIPTOR_FILE);
    XmlWriter staWriter =
      new XmlWriter(new OutputStreamWriter(new FileOutputStream(staFile), "UTF-8"));

    try {
      staWriter.writeXmlDeclaration("UTF-8");
      application.writeClientXml(staWriter);
    }
    finally {
      staWriter.close();
    }

    File apuFile = new File(outputDir, SPECIFIC_DESCRIPTOR_FILE);
    XmlWriter apuWriter =
      new XmlWriter(new OutputStreamWriter(new FileOutputStream(apuFile), "UTF-8"));

    try {
      apuWriter.writeXmlDeclaration("UTF-8");
      application.writeClientConfig(apuWriter);
    }
    finally {
      apuWriter.close();
    }
  }

  /**
   * Accepts options first and then one or two positional arguments, input and optional output. For
   * -s app.ear out, -s sets SERVER and app.ear stops the loop at index 1, so 3 - 1 = 2 positional
   * arguments start at index 1. If the loop ends without a positional argument, optionCount stays
   * args.length and becomes 0, which prints usage.
   */
  private boolean parseArgs(String[] args) {
    int optionCount = args.length;

    for (int i = 0; i < args.length; i++)
      if (args[i].equals("-ear")) {
        // Ignored
      }
      else if (args[i].equals("-nowarn"))
        nowarn = true;
      else if (args[i].equals("-server") || args[i].equals("-s"))
        mode = SERVER;
      else if (args[i].equals("-classpath")) {
        // -classpath needs a following value and may appear only once.
        if (i + 1 >= args.length) {
          usage(sm.get("main.option.requires.argument", "-classpath"));
          return false;
        }

        if (classpath != null) {
          usage(sm.get("main.option.already.seen", "-classpath"));
          return false;
        }

        // Advances past the value so it is not read as an option or input.
        classpath = args[++i];
      }
      else if (args[i].startsWith("-")) {
        usage(sm.get("main.unknown.option", args[i]));
        return false;
      }
      else {
        // The first argument not starting with '-' ends option parsing; everything after it counts
        // as positional.
        optionCount = i;

        break;
      }

    optionCount = args.length - optionCount;

    if (optionCount != 1 && optionCount != 2) {
      usage(null);

      return false;
    }

    int idx = args.length - optionCount;

    inputFile = new File(args[idx]);

    if (optionCount == 2)
      outputFile = new File(args[idx + 1]);

    return true;
  }

  private void usage(String err) {
    if (err != null)
      out.println(err + "\n");

    out.println(sm.get("main.usage"));
  }

  /**
   * Exit status is 0 on success and 1 on any failure reported by generate.
   */
  public static void main(String[] args) {
    boolean rst = new Main(System.err).generate(args);

    System.exit(rst ? 0 : 1);
  }
}
