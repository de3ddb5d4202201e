/*
 * Runs an interactive console wizard that creates a domain, removes a domain, or builds a domain
 * template, printing localized text and reading the user's answers through DomainUtil. execute
 * initializes the manager from the com.fensalor.home property, loads the existing domains, and
 * dispatches on the chosen task. The define steps each write into one shared DomainConfig that is
 * then handed to the manager. The create and build paths start a daemon ProgressMonitor thread
 * that prints dots while the manager works. execute sets a static flag to stop it, joins it, and
 * saves the domains.
 */
package com.fensalor.tools.domain;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.jdbc.DataSourceConfig;
import com.fensalor.server.Version;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DomainExecutor
{
    /**
     * The single config that every define step writes into. It is created once per executor, so
     * each executor is meant to run one task.
     */
    private DomainConfig domain = new DomainConfig();

    private DomainManager manager = new DomainManager();

    /**
     * Replaced in execute with the manager's loaded domains. Listings, name checks and selection
     * all read it.
     */
    private List<DomainConfig> domains = Utils.newList();

    /**
     * These values equal the 1-based menu positions that chooseTask returns, so the switch in
     * execute maps the user's number straight to a task.
     */
    private static final int CREATE_DOMAIN          = 1;
    private static final int REMOVE_DOMAIN          = 2;
    private static final int BUILD_DOMAIN_TEMPLATE  = 3;

    private static StringManager sm = StringManager.getManager();

    /**
     * A Thread can be started only once. Each task path calls start at most once: finishCreate,
     * finishBuild or finishRemove.
     */
    private Thread progress = new Thread(new ProgressMonitor());

    /**
     * Static and volatile so the monitor thread sees the write made in execute. Once set it is
     * never reset, so a second run in the same JVM would have its monitor stop at once.
     */
    private static volatile boolean finished = false;

    /**
     * Passed as strings to readPort as the ports offered for the plain and SSL listeners.
     */
    private static final String DEFAULT_BIND_PORT = "6888";
    private static final String DEFAULT_SECURITY_PORT = "6889";

    DomainExecutor() {
    }

    /**
     * Fails when com.fensalor.home is unset or blank. The monitor is made a daemon before it can be
     * started so it never keeps the JVM alive on its own.
     */
    public boolean initialize() {
        // A value of only whitespace counts as missing here, as does null.
        String fensalorHome = null;
        fensalorHome = System.getProperty("com.fensalor.home");
        if (fensalorHome == null || fensalorHome.trim().equals("")) {
            return false;
        }
        progress.setDaemon(true);
        return manager.initialize(fensalorHome);
    }

    public void execute() {
        try {
            DomainUtil.println("");
            displayVersion();
            DomainUtil.println("");

            // On failure the process exits with status -1. The finally block never runs then,
            // because System.exit does not return.
            if (!initialize()) {
                DomainUtil.err(sm.get("init.failed"));
                System.exit(-1);
            }

            // Cleanup runs before loading, to start from a known state, and again in the finally
            // block so that it also runs after a failure.
            manager.cleanup();
            manager.loadDomain();
            domains = manager.getDomains();

            // readInt is given 1 and 3 as its bounds. A value outside the three constants would
            // skip every case, and execution would still go on to save and report success.
            switch (chooseTask()) {
            case CREATE_DOMAIN:
                createDomain();
                break;

            case REMOVE_DOMAIN:
                removeDomain();
                break;

            case BUILD_DOMAIN_TEMPLATE:
                buildDomainTemplate();
                break;
            }
            // Saving happens after the task, so the manager's domain list includes any change the
            // task made.
            manager.saveDomain();
            // Setting the flag ends the monitor loop. join then waits for the final dots. If the
            // thread was never started, as on the remove path, join returns at once because the
            // thread is not alive.
            finished = true;
            progress.join();

            DomainUtil.println("");
            DomainUtil.println("");
            DomainUtil.println(sm.get("main.success"));
        }
        catch (Throwable e) {
            DomainUtil.err(sm.get("main.failed"));
            e.printStackTrace();
        }
        finally {
            manager.cleanup();
        }
    }

    public void displayVersion()
    {
        // The dash line's length is passed as the width argument to each println, so the banner
        // text lines up with the border.
        String d = "-----------------------------------------------------------";
        DomainUtil.println(d);
        DomainUtil.println(sm.get("main.version.title"), true, d.length());
        DomainUtil.println(sm.get("main.version.name") + Version.PRODUCT + " " + Version.VERSION, true, d.length());
        DomainUtil.println("", true, d.length());
        DomainUtil.println(sm.get("main.version.company"), true, d.length());
        DomainUtil.println(sm.get("main.version.copyright"), true, d.length());
        DomainUtil.println(d);
    }

    @SuppressWarnings("unused")
    private int chooseTask() throws IOException
    {
        DomainUtil.println(sm.get("task.choose.title"), true, true);
        DomainUtil.println(sm.get("task.choose.desc"), false, true);
        DomainUtil.println("    " + sm.get("task.choose.one"));
        DomainUtil.println("    " + sm.get("task.choose.two"));
        DomainUtil.println("    " + sm.get("task.choose.three"));
        DomainUtil.println("");

        // Returns the user's choice between 1 and 3, matching the three options printed above.
        return DomainUtil.readInt(sm.get("task.choose.tips"), 1, 3);
    }

    @SuppressWarnings("unused")
    private void createDomain() throws Exception
    {
        DomainUtil.println("");
        DomainUtil.println("");
        DomainUtil.println(sm.get("create.domain.title"), true, true);
        DomainUtil.println(sm.get("create.domain.desc"), false, true);

        // The answer is discarded. The prompt only pauses until the user responds.
        DomainUtil.readString(sm.get("create.domain.tips"), null);

        // The source step must come first because it sets the template path that
        // loadResourceFromTemplate reads from domain. Name and location are asked next. The
        // advanced options follow, so their duplicate checks compare against whatever domain holds
        // after loading.
        defineDomainSource();

        manager.loadResourceFromTemplate(domain);

        defineDomainInfo();

        defineServerInfo();

        defineAdvancedOption();

        finishCreate();
    }

    @SuppressWarnings("unused")
    private void removeDomain() throws Exception
    {
        DomainUtil.println("");
        DomainUtil.println(sm.get("remove.domain.title"), true, true);
        DomainUtil.println(sm.get("remove.domain.desc"), false, true);

        DomainUtil.readString(sm.get("remove.domain.tips"), null);
        // Uses the list loaded in execute, so the user can only choose domains known at start-up.
        String domainname = selectDomain();
        manager.removeDomain(domainname, false);
    }

    private String selectDomain() throws IOException
    {
        String rvalue = null;

        DomainUtil.println("");
        DomainUtil.println(sm.get("select.domain.title"), true, true);
        DomainUtil.println(sm.get("select.domain.desc"), false, true);

        // With no domains the method prints a notice and returns null instead of prompting.
        if (domains.size() == 0) {
            DomainUtil.println(sm.get("select.domain.empty"));
            return rvalue;
        }

        for (int i = 0; i < domains.size(); i++) {
            DomainUtil.println("    " + (i + 1) + "- " + domains.get(i).getName());
        }

        DomainUtil.println("");

        // The menu is 1-based and the list is 0-based. For example, with three domains listed the
        // user enters 2, and index 1 is read.
        int domainId = DomainUtil.readInt(sm.get("select.domain.tips"), 1, domains.size()) - 1;

        return domains.get(domainId).getName();
    }

    @SuppressWarnings("unused")
    private void finishRemove(String file)
    {
        // A null path means there is nothing to remove, and the monitor is not started.
        if (file == null) return;
        DomainUtil.println("");
        DomainUtil.println(sm.get("main.wait"), true, true);
        // Dots print while the directory is deleted, until execute sets finished.
        progress.start();
        FileUtil.removeDir(new File(file));
    }


    @SuppressWarnings("unused")
    private void buildDomainTemplate() throws Exception
    {
        DomainUtil.println("");

        DomainUtil.println(sm.get("build.template.title"), true, true);
        DomainUtil.println(sm.get("build.template.desc"), false, true);

        DomainUtil.readString(sm.get("build.template.tips"), null);

        DomainUtil.println(sm.get("build.template.select.title"), true, true);
        DomainUtil.println(sm.get("build.template.select.desc"), false, true);

        DomainUtil.println("");
        DomainUtil.println("  ->" + sm.get("build.template.select.one"));
        DomainUtil.println("    " + sm.get("build.template.select.two"));
        DomainUtil.println("");

        // The prompt offers 2 to start from a template and 1 to start from an existing domain.
        // Only the template branch asks for data sources and applications.
        if (DomainUtil.readInt(sm.get("build.template.select.tips"), 1, 2, 1) == 2) {
            defineDomainSource();

            manager.loadResourceFromTemplate(domain);

            defineTemplateInfo();

            defineDataSources();

            defineJ2EEApplications();
        }
        else {
            // Copying the root and name from the matching loaded domain must happen before
            // loadResourceFromDomain, which reads them from domain. defineTemplateInfo then
            // overwrites both with the template's name and location.
            String domainname = selectDomain();
            DomainConfig dconfig = null;
            for (DomainConfig config : domains) {
                // Matches case-sensitively after trimming the selected name. If nothing matches,
                // domain keeps its previous root and name.
                if (config.getName().equals(domainname.trim())) {
                    domain.setRoot(config.getRoot());
                    domain.setName(config.getName());
                    break;
                }
            }

            manager.loadResourceFromDomain(domain);
            defineTemplateInfo();
        }
        finishBuild();
    }

    private void defineTemplateInfo() throws IOException
    {
        String templateRoot = null;
        String templateName = null;

        DomainUtil.println("");
        DomainUtil.println(sm.get("define.template.title"), true, true);
        DomainUtil.println(sm.get("define.template.location.desc") +
                           manager.getTemplateRoot().getAbsolutePath(), false, true);
        DomainUtil.println(sm.get("define.template.location.tips"), false, true);

        // The manager's template root is passed as the second argument of readPath, beside the
        // prompt.
        templateRoot = DomainUtil.readPath("    " + sm.get("define.template.location.label"),
                                           manager.getTemplateRoot().getAbsolutePath());

        DomainUtil.println("");
        DomainUtil.println(sm.get("define.template.name.desc"), false, true);
        templateName = DomainUtil.readString("    " + sm.get("define.template.name.label"), false);

        domain.setName(templateName);
        // The template directory is the chosen location plus the name. For example, a location of
        // base and a name of t1 gives base + separator + t1.
        domain.setRoot(templateRoot + File.separator + templateName);
    }

    private void defineDomainSource() throws IOException
    {
        DomainUtil.println("");
        DomainUtil.println(sm.get("define.domain.source.title"), true, true);
        DomainUtil.println(sm.get("define.domain.source.desc"), false, true);

        DomainUtil.println("");
        DomainUtil.println("  ->" + sm.get("define.domain.source.one"));
        DomainUtil.println("    " + sm.get("define.domain.source.two"));
        DomainUtil.println("");

        // The type is stored before branching, so domain records which source was chosen. 2 means
        // a user-supplied template file, and 1 means one of the built-in templates.
        domain.setType(DomainUtil.readInt(sm.get("define.domain.source.tips"), 1, 2, 1));

        if (domain.getType() == 2) {
            String templateFile = null;

            DomainUtil.println("");
            DomainUtil.println(sm.get("define.domain.template.title"), true, true);
            DomainUtil.println(sm.get("define.domain.template.desc"), false, true);

            // Keeps asking until isValidTemplateFile accepts the path. Only an accepted path is
            // stored as the template.
            while (true) {
                templateFile = DomainUtil.readString(sm.get("define.domain.template.location.label"));
                if (DomainUtil.isValidTemplateFile(templateFile)) {
                    domain.setTemplate(templateFile);
                    break;
                }
                DomainUtil.println("");
                DomainUtil.println(sm.get("define.domain.template.location.error"), false, true);
            }

            return;
        }

        DomainUtil.println("");
        DomainUtil.println(sm.get("define.domain.default.template.title"), true, true);
        DomainUtil.println(sm.get("define.domain.default.template.desc"), false, true);
        DomainUtil.println("");
        DomainUtil.println("  ->" + sm.get("define.domain.default.template.one"));
        DomainUtil.println("    " + sm.get("define.domain.default.template.two"));
        DomainUtil.println("");

        // Choice 1 picks the manager's lite template and 2 picks the full one. Both are stored as
        // absolute paths.
        if (DomainUtil.readInt(sm.get("define.domain.default.template.tips"), 1, 2, 1) == 1) {
            domain.setTemplate(manager.getDefaultLiteTemplate().getAbsolutePath());
        }
        else {
            domain.setTemplate(manager.getDefaultFullTemplate().getAbsolutePath());
        }

        return;
    }

    private void defineDomainInfo() throws IOException
    {
        String domainRoot = null;
        String domainName = null;
        boolean exist = true;

        DomainUtil.println("");
        DomainUtil.println(sm.get("define.domain.title"), true, true);
        DomainUtil.println(sm.get("define.domain.location.desc") +
                           manager.getDomainsRoot().getAbsolutePath(), false, true);
        DomainUtil.println(sm.get("define.domain.location.tips"));
        DomainUtil.println("");

        domainRoot = DomainUtil.readPath("    " + sm.get("define.domain.location.label"),
                                         manager.getDomainsRoot().getAbsolutePath());

        DomainUtil.println("");
        DomainUtil.println(sm.get("define.domain.name.desc"), false, true);
        DomainUtil.println(sm.get("define.domain.name.exist"), false, false);
        for (int i = 0; i < domains.size(); i++) {
            DomainUtil.println("    " + (i + 1) + "- " + domains.get(i).getName());
        }
        DomainUtil.println("");

        // Loops until the entered name differs, ignoring case, from every loaded domain name. For
        // example, entering DEV when dev exists prints the error and asks again.
        while (exist) {
            exist = false;

            domainName = DomainUtil.readString("    " + sm.get("define.domain.name.label"), false);
            for (DomainConfig config : domains) {
                if (config.getName().equalsIgnoreCase(domainName)) {
                    exist = true;
                    DomainUtil.println(sm.get("define.domain.error"), false, true);
                    break;
                }
            }
        }

        domain.setName(domainName);
        // The domain directory is the chosen parent path plus the name, for example parent +
        // separator + dev.
        domain.setRoot(domainRoot + File.separator + domainName);
    }

    private void defineServerInfo() throws IOException
    {
        ServerConfig server = new ServerConfig();

        DomainUtil.println("");
        DomainUtil.println(sm.get("define.server.title"), true, true);
        DomainUtil.println(sm.get("define.server.port.desc"), false, true);
        DomainUtil.println(sm.get("define.server.port.tips"));
        DomainUtil.println("");

        int port = DomainUtil.readPort("    " + sm.get("define.server.port.label"), DEFAULT_BIND_PORT);
        server.setPort(port);

        DomainUtil.println("");

        // SSL is always enabled, so the SSL port question is always asked.
        server.setEnabledSSL(true);

        DomainUtil.println("");
        DomainUtil.println(sm.get("define.server.sslport.desc"), false, true);
        DomainUtil.println(sm.get("define.server.sslport.tips"));
        port = DomainUtil.readPort("    " + sm.get("define.server.sslport.label"), DEFAULT_SECURITY_PORT);

        server.setSSLPort(port);
        domain.setServer(server);
    }

    private void defineDataSources() throws IOException
    {
        boolean exist = true;
        String dsName = null;

        DomainUtil.println("");
        DomainUtil.println(sm.get("define.datasource.title"), true, true);
        DomainUtil.println(sm.get("define.datasource.desc"), false, true);
        DomainUtil.println(sm.get("define.datasource.tips"), false, true);

        // The question is asked once before the loop and again at the end of each pass. Answering
        // no at the first prompt adds nothing.
        if (DomainUtil.readBoolean("    " + sm.get("define.datasource.question"), false)) {

            do {
                DomainUtil.println("");
                DomainUtil.println(sm.get("define.datasource.name.desc"), false, true);

                // check if dsName exists
                exist = true;
                while (exist) {
                    exist = false;
                    dsName = DomainUtil.readString("    " + sm.get("define.datasource.name.label"), false);
                    // getDatasources returns a fresh array on every pass, so names added earlier
                    // in this session also count as duplicates, ignoring case.
                    for (DataSourceConfig ds : domain.getDatasources()) {
                        if (ds.getName().equalsIgnoreCase(dsName)) {
                            exist = true;
                            DomainUtil.println(sm.get("define.datasource.error"), false, true);
                            break;
                        }
                    }
                }

                DataSourceConfig ds = new DataSourceConfig(dsName);
                DomainUtil.println("");
                DomainUtil.println(sm.get("define.datasource.jndiname.desc"), false, true);
                ds.setJndiName(DomainUtil.readString("    " + sm.get("define.datasource.jndiname.label"), false));

                DomainUtil.println("");
                DomainUtil.println(sm.get("define.datasource.driver.desc"), false, true);
                ds.setDriverClassName(DomainUtil.readString("    " + sm.get("define.datasource.driver.label"), false));

                DomainUtil.println("");
                DomainUtil.println(sm.get("define.datasource.url.desc"), false, true);
                ds.setConnectionURL(DomainUtil.readString("    " + sm.get("define.datasource.url.label"), false));

                DomainUtil.println("");
                DomainUtil.println(sm.get("define.datasource.user.desc"), false, true);
                // The user and password are stored as connection properties named user and
                // password, not as dedicated fields.
                ds.setConnectionProperty("user", DomainUtil.readString("    " + sm.get("define.datasource.user.label"), false));

                DomainUtil.println("");
                DomainUtil.println(sm.get("define.datasource.password.desc"), false, true);
                // This uses the one-argument readString, unlike the other fields, which pass
                // false.
                ds.setConnectionProperty("password",
                                         DomainUtil.readString("    " + sm.get("define.datasource.password.label")));

                DomainUtil.println("");
                // The data source is added before the success prompt, whose answer is discarded,
                // so the next duplicate check already sees it.
                domain.addDataSource(ds);
                DomainUtil.readString(sm.get("define.datasource.success"));

                DomainUtil.println("");
                DomainUtil.println(sm.get("define.datasource.desc"), false, true);
                DomainUtil.println(sm.get("define.datasource.tips"), false, true);

            } while (DomainUtil.readBoolean("    " + sm.get("define.datasource.question"), false));
        }// end if
    }

    private void defineJ2EEApplications() throws IOException
    {
        int appCounter = 0;
        String appName = null;
        String appLocation = null;
        boolean exist = true;
        boolean deployAgain = false;

        DomainUtil.println("");
        DomainUtil.println(sm.get("define.application.title"), true, true);
        DomainUtil.println(sm.get("define.application.desc"), false, true);
        DomainUtil.println(sm.get("define.application.tips"), false, true);

        deployAgain = DomainUtil.readBoolean("    " + sm.get("define.application.question"), false);
        // Returns before the loop when the first answer is no, so nothing is copied.
        if (!deployAgain) return;

        while (deployAgain) {
            DomainUtil.println("");
            DomainUtil.println(sm.get("define.application.name.desc"), false, true);

            // check if appName exists
            exist = true;
            while (exist) {
                exist = false;
                appName = DomainUtil.readString("    " + sm.get("define.application.name.label"), false);
                // Checks the name, ignoring case, against every application already in domain,
                // including those added earlier in this loop.
                for (J2EEApplication app : domain.getApplications()) {
                    if (app.getName().equalsIgnoreCase(appName)) {
                        exist = true;
                        DomainUtil.println(sm.get("define.application.error"), false, true);
                        break;
                    }
                }
            }

            DomainUtil.println("");
            DomainUtil.println(sm.get("define.application.base.desc"), false, true);
            String deployPath = null;
            // Repeats until isValidJ2EEApp accepts the path. The break inside the accepted branch
            // is the only way out, and an invalid path prints the error and asks again.
            while (true) {
                deployPath = DomainUtil.readString("    " + sm.get("define.application.base.label"), false);

                if (DomainUtil.isValidJ2EEApp(deployPath)) {
                    File src = new File(deployPath);
                    File dest = null;
                    // A file is copied under its own name into the manager's applications root. A
                    // directory is copied under the name getFolderName returns. For example, a
                    // file shop.war is stored as applications/shop.war.
                    if (src.isFile()) {
                        FileUtil.copyFile(src, new File(manager.getApplicationsRoot(), src.getName()));
                        appLocation = src.getName();
                    }
                    else {
                        String folderName = DomainUtil.getFolderName(deployPath);
                        FileUtil.copyDir(src, new File(manager.getApplicationsRoot(), folderName));
                        appLocation = folderName;
                    }

                    DomainUtil.println("");
                    // The location is recorded relative to the domain, as applications/ plus the
                    // copied name, not as the path the user entered.
                    J2EEApplication app = new J2EEApplication(appName, "applications/" + appLocation, null);
                    domain.addJ2EEApplication(app);

                    DomainUtil.readString(sm.get("define.application.success"));

                    DomainUtil.println("");
                    DomainUtil.println(sm.get("define.application.desc"), false, true);
                    DomainUtil.println(sm.get("define.application.tips"), false, true);

                    // This answer controls the outer loop, so each yes adds one more application.
                    deployAgain = DomainUtil.readBoolean("    " + sm.get("define.application.question"), false);
                    break;
                }

                DomainUtil.println(sm.get("define.application.base.error"), false, true);
            }
        }
    }

    private void defineAdvancedOption() throws IOException
    {
        boolean exist = true;
        String appName = null;

        DomainUtil.println("");
        DomainUtil.println(sm.get("define.advanced.option.title"), true, true);
        DomainUtil.println(sm.get("define.advanced.option.desc"), false, true);
        DomainUtil.println(sm.get("define.advanced.option.tips"), false, true);

        // Declining skips both the data source and the application steps. Accepting runs them in
        // that order, each with its own yes or no question.
        if (!DomainUtil.readBoolean(sm.get("define.advanced.option.question"), false)) return;
        defineDataSources();

        defineJ2EEApplications();

        return;
    }

    private void finishCreate() throws Exception
    {
        DomainUtil.println("");
        DomainUtil.println(sm.get("main.wait"), true, true);

        // The monitor starts before the manager call so dots print for the whole time it runs.
        // execute stops it after this method returns.
        progress.start();
        manager.createDomain(domain);
    }

    private void finishBuild() throws Exception
    {
        DomainUtil.println("");
        DomainUtil.println(sm.get("main.wait"), true, true);

        progress.start();
        // Same order as finishCreate: start the dots, then hand the shared config to the manager
        // to build the template.
        manager.buildTemplate(domain);
    }

    class ProgressMonitor implements Runnable
    {

        @Override
        public void run()
        {
            // Checks the flag before each sleep, so it returns within about one pass of finished
            // being set. An interrupt is ignored, and the dot is still printed.
            while (true) {
                try {
                    if (finished) return;
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    // ignored
                }
                // Prints one dot about every 10 milliseconds while the task runs.
                DomainUtil.print(".");
            }
        }

    }
}
