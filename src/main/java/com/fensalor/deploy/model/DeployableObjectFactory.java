/*
 * Builds DeployableObject models for J2EE modules, either empty ones for a given module type or
 * ones parsed from a module's deployment descriptor at a URL. The URL path normalizes the location
 * and probes known descriptor paths to pick the module type unless one is given. It then parses
 * that descriptor into a DDBeanRootImpl and wraps it. For an EAR, the module entries in the
 * application descriptor are read, and each listed module is built the same way and registered in
 * the resulting application object.
 */
package com.fensalor.deploy.model;

import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.J2eeApplicationObject;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;

public class DeployableObjectFactory {
    private static DeployableObjectFactory singleton =
            new DeployableObjectFactory();

    /**
     * The three static arrays are parallel: index i pairs a module type with its descriptor path
     * and with the application-descriptor XPath that lists modules of that type, so their order
     * and lengths must stay aligned.
     */
    private static final ModuleType[] moduleType = new ModuleType[] {
            ModuleType.EAR, ModuleType.EJB, ModuleType.CAR, ModuleType.RAR,
            ModuleType.WAR
    };
    private static final String[] moduleDescriptor = new String[] {
            "META-INF/application.xml",
            "META-INF/ejb-jar.xml",
            "META-INF/application-client.xml",
            "META-INF/ra.xml",
            "WEB-INF/web.xml"
    };
    /**
     * EAR has no XPath because an application does not list another application as a module, and
     * the EAR loop skips this entry.
     */
    private static final String[] moduleXpath = new String[] {
            null,
            "application/module/ejb",
            "application/module/java",
            "application/module/connector",
            "application/module/web/web-uri"
    };

    public static DeployableObjectFactory getInstance() {
        return singleton;
    }

    /**
     * Creates a model with an empty descriptor root carrying the public and system identifiers of
     * that type's DTD; types other than the five handled ones are rejected.
     */
    public DeployableObject createDeployableObject(ModuleType type,
            ClassLoader loader) throws InvalidModuleException {
        String publicId = null;
        String systemId = null;
        if (type == ModuleType.EAR) {
            publicId = "-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN";
            systemId = "http://java.sun.com/dtd/application_1_3.dtd";
        } else if (type == ModuleType.EJB) {
            publicId = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN";
            systemId = "http://java.sun.com/dtd/ejb-jar_2_0.dtd";
        } else if (type == ModuleType.CAR) {
            publicId = "-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.3//EN";
            systemId = "http://java.sun.com/dtd/application-client_1_3.dtd";
        } else if (type == ModuleType.RAR) {
            publicId = "-//Sun Microsystems, Inc.//DTD Connector 1.0//EN";
            systemId = "http://java.sun.com/dtd/connector_1_0.dtd";
        } else if (type == ModuleType.WAR) {
            publicId = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";
            systemId = "http://java.sun.com/dtd/web-app_2_3.dtd";
        } else {
            throw new InvalidModuleException("unknown module type");
        }
        DDBeanRootImpl root = new DDBeanRootImpl(publicId, systemId);
        if (type == ModuleType.EAR) {
            return new J2eeApplicationObjectImpl(root, loader);
        } else {
            return new DeployableObjectImpl(type, root, loader);
        }
    }

    public DeployableObject createDeployableObject(File file, boolean validateXml)
            throws InvalidModuleException, IOException {
        return createDeployableObject(file.toURL(), null, validateXml);
    }

    public DeployableObject createDeployableObject(URL moduleUrl,
            boolean validateXml) throws InvalidModuleException, IOException {
        return createDeployableObject(moduleUrl, null, validateXml);
    }

    /**
     * With a null type, the type is inferred from whichever descriptor exists; failures of
     * detection, lookup or parsing all surface as InvalidModuleException.
     */
    public DeployableObject createDeployableObject(URL moduleUrl,
            ModuleType type, boolean validateXml) throws InvalidModuleException,
            IOException {
        URL normalizedUrl = normalizeModuleURL(moduleUrl);
        if (type == null) {
            type = getModuleType(normalizedUrl);
            if (type == null) {
                throw new InvalidModuleException(
                        "No deployment descriptor found in module '"
                        + moduleUrl + "'");
            }
        }
        URL descUrl = getDescriptorURL(normalizedUrl, type);
        if (descUrl == null) {
            throw new InvalidModuleException(
                    "No deployment descriptor found in module '"
                    + moduleUrl + "'");
        }
        DDBeanRootImpl root = null;
        try {
            DDBeanParser parser = new DDBeanParser();
            root = parser.parse(descUrl.toString(), validateXml);
        } catch (Exception e) {
            throw new InvalidModuleException(e.getMessage());
        }
        if (type == ModuleType.EAR) {
            return createJ2eeApplicationObject(normalizedUrl, root, validateXml);
        } else {
            // Modules built from a URL get no class loader; setClassLoader can attach one later.
            return new DeployableObjectImpl(type, root, null);
        }
    }

    /**
     * Walks the parallel arrays, reads each module URI listed in the application descriptor and
     * builds a child model with its type fixed, so the child's own descriptor must exist at that
     * type's path.
     */
    private J2eeApplicationObject createJ2eeApplicationObject(URL earUrl,
            DDBeanRootImpl root, boolean validateXml)
            throws InvalidModuleException, IOException {
        J2eeApplicationObjectImpl app = new J2eeApplicationObjectImpl(root, null);
        for (int i = 0; i < moduleType.length; i++) {
            ModuleType type = moduleType[i];
            String xpath = moduleXpath[i];
            if (xpath == null) {
                continue;
            }
            String[] uris = root.getText(xpath);
            if (uris == null) {
                continue;
            }
            for (int j = 0; j < uris.length; j++) {
                // URIs resolve against the application's URL, for example base file:/apps/shop/
                // with uri web.war gives file:/apps/shop/web.war, which is then normalized like
                // the top-level URL.
                URL moduleUrl = new URL(earUrl, uris[j]);
                moduleUrl = normalizeModuleURL(moduleUrl);
                DeployableObject dobj = createDeployableObject(moduleUrl, type,
                        validateXml);
                app.addDeployableObject(uris[j], dobj);
            }
        }
        return app;
    }

    /**
     * File URLs are percent-decoded and rebuilt from a File, so encoded and plain spellings of a
     * path meet. A URL whose path does not end in '/' is then passed through FileUtil.getJarURL,
     * while one ending in '/' is returned as it is.
     */
    private static URL normalizeModuleURL(URL url)
            throws MalformedURLException {
        if (url.getProtocol().equals("file")) {
            String file = url.getFile();
            try {
                // Plus signs are escaped first because URLDecoder would turn them into spaces:
                // my%20app+v2.ear becomes my app+v2.ear rather than my app v2.ear.
                file = URLDecoder.decode(file.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            } catch (IllegalArgumentException e) {
                // not percent-encoded; use the path as given
            }
            file = file.replace('/', File.separatorChar);
            url = FileUtil.getFileURL(new File(file));
        }
        if (!url.getFile().endsWith("/")) {
            url = FileUtil.getJarURL(url);
        }
        return url;
    }

    private static ModuleType getModuleType(URL url)
            throws MalformedURLException {
        // Probes descriptors in array order and returns the first that exists, so a location
        // holding both application.xml and another descriptor is treated as an EAR; null means
        // none was found.
        for (int i = 0; i < moduleType.length; i++) {
            URL descUrl = new URL(url, moduleDescriptor[i]);
            if (FileUtil.exists(descUrl)) {
                return moduleType[i];
            }
        }
        return null;
    }

    /**
     * Only the descriptor path paired with the given type is checked; null comes back if that file
     * is absent or the type is not one of the five.
     */
    private static URL getDescriptorURL(URL url, ModuleType type)
            throws MalformedURLException {
        for (int i = 0; i < moduleType.length; i++) {
            if (moduleType[i] != type) {
                continue;
            }
            URL descUrl = new URL(url, moduleDescriptor[i]);
            if (FileUtil.exists(descUrl)) {
                return descUrl;
            } else {
                return null;
            }
        }
        return null;
    }
}
