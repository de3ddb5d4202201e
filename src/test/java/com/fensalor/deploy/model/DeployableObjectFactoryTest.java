/*
 * Tests that the JSR-88 DeployableObjectFactory reads an exploded EAR from a temporary directory,
 * and a standalone web module named by a file URL. Each test starts from a fresh directory that
 * holds hello.war/WEB-INF/web.xml with a 2.3 doctype, and writes its own descriptors beside it.
 * The directory is removed afterwards. Assertions go through getType and through getText with
 * slash-separated element paths; for the EAR they also go through getDeployableObject, which takes
 * a module URI.
 */
package com.fensalor.deploy.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.J2eeApplicationObject;
import javax.enterprise.deploy.shared.ModuleType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JSR-88 model of an application, read with validation against the DTDs that ship on the
 * class path (the parser has no network).
 */
public class DeployableObjectFactoryTest {
    /**
     * Temporary root standing for the exploded EAR; every path given to write is relative to it.
     */
    private File ear;

    @Before
    public void setUp() throws IOException {
        ear = Files.createTempDirectory("fensalor-model").toFile();
        write("hello.war/WEB-INF/web.xml",
              "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\""
            + " \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n"
            + "<web-app><display-name>hello</display-name>"
            + "<servlet><servlet-name>hi</servlet-name><servlet-class>Hi</servlet-class></servlet>"
            + "</web-app>\n");
    }

    @After
    public void tearDown() {
        FileUtil.removeDir(ear);
    }

    private void write(String path, String text) throws IOException {
        File file = new File(ear, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static final String DOCTYPE =
          "<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\""
        + " \"http://java.sun.com/dtd/application_1_3.dtd\">\n";

    @Test
    public void validatedApplicationModel() throws Exception {
        write("META-INF/application.xml", DOCTYPE
            + "<application><display-name>shop</display-name>"
            + "<module><web><web-uri>hello.war</web-uri><context-root>/hi</context-root></web></module>"
            + "</application>\n");

        // The flag is true here and false in the other test, so here the doctypes of
        // application.xml and of the WAR's web.xml are used to validate.
        DeployableObject obj = DeployableObjectFactory.getInstance().createDeployableObject(ear, true);
        assertEquals(ModuleType.EAR, obj.getType());
        assertArrayEquals(new String[] { "/hi" }, obj.getText("application/module/web/context-root"));
        J2eeApplicationObject app = (J2eeApplicationObject)obj;
        // The module is found by the web-uri that application.xml gives it.
        DeployableObject web = app.getDeployableObject("hello.war");
        assertEquals(ModuleType.WAR, web.getType());
        assertArrayEquals(new String[] { "hi" }, web.getText("web-app/servlet/servlet-name"));
    }

    /** A module named by a standard file URL, its space percent-encoded; text with an entity. */
    @Test
    public void encodedUrlAndTextWithEntity() throws Exception {
        write("my shop/WEB-INF/web.xml",
              "<web-app><display-name>Tea &amp; cakes</display-name></web-app>\n");

        DeployableObject web = DeployableObjectFactory.getInstance().createDeployableObject(
            new File(ear, "my shop").toURI().toURL(), false);
        assertEquals(ModuleType.WAR, web.getType());
        // The entity &amp; must come back as a single ampersand.
        assertArrayEquals(new String[] { "Tea & cakes" }, web.getText("web-app/display-name"));
    }
}
