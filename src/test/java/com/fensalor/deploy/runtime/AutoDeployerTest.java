package com.fensalor.deploy.runtime;

import static org.junit.Assert.assertEquals;

import com.fensalor.server.Config;
import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The AutoDeployer over several watched directories, with a deployer that only records what it
 * is asked to deploy.
 */
public class AutoDeployerTest {
    private File root;

    static class RecordingDeployer extends J2EEDeployer {
        final List<String> deployed = Collections.synchronizedList(new ArrayList<String>());

        public void deploy(File file, String path) {
            deployed.add(path);
        }

        public void deploy(File file) {
            deployed.add(file.getPath());
        }

        public void undeploy(File file) {
        }
    }

    @Before
    public void setUp() throws IOException {
        root = Files.createTempDirectory("fensalor-auto").toFile();
        Config.setServerRoot(root.getAbsolutePath());
    }

    @After
    public void tearDown() {
        FileUtil.removeDir(root);
    }

    /** Written beside the watched directory and moved in, so that a scan never sees it half-written. */
    private static void war(File file) throws IOException {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getParentFile().getParentFile(), file.getName() + ".tmp");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));
        out.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
        out.write("<web-app/>".getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void waitFor(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 1000 && list.size() < size; i++)
            Thread.sleep(10);
    }

    /**
     * A file taken out of auto-deployment stays out while it is in a watched directory, whatever
     * directory comes first in the list (the first one here does not even exist).
     */
    @Test
    public void removedFileInSecondDirectoryStaysUndeployed() throws Exception {
        RecordingDeployer deployer = new RecordingDeployer();
        deployer.setWatchedDirectories("missing;deploy");
        File f = new File(Config.getFile("deploy"), "hello.war");
        war(f);

        AutoDeployer auto = new AutoDeployer(deployer, 20);
        Thread t = new Thread(auto);
        t.setDaemon(true);
        t.start();
        try {
            waitFor(deployer.deployed, 1);
            assertEquals(Collections.singletonList("deploy/hello.war"), deployer.deployed);

            auto.removeWatchedFile(f);
            war(f);
            Thread.sleep(300);
            assertEquals(1, deployer.deployed.size());

            // once it is gone, a new copy deploys again
            f.delete();
            Thread.sleep(500);
            war(f);
            waitFor(deployer.deployed, 2);
            assertEquals(2, deployer.deployed.size());
        } finally {
            auto.stop();
        }
    }

    /** A watched directory beside the server root, whose name begins with the root's name. */
    @Test
    public void siblingOfRootDeploysByFile() throws Exception {
        RecordingDeployer deployer = new RecordingDeployer();
        File dir = new File(root.getPath() + "-apps");
        deployer.setWatchedDirectories(dir.getAbsolutePath() + "/deploy");
        File f = new File(dir, "deploy/hello.war");
        war(f);

        AutoDeployer auto = new AutoDeployer(deployer, 20);
        Thread t = new Thread(auto);
        t.setDaemon(true);
        t.start();
        try {
            waitFor(deployer.deployed, 1);
            assertEquals(Collections.singletonList(f.getPath()), deployer.deployed);
        } finally {
            auto.stop();
            FileUtil.removeDir(dir);
        }
    }
}
