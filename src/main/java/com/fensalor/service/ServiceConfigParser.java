/*
 * Reads a service configuration XML document at a URL into one `ServiceConfig` per `SERVICE`
 * element, in document order. Each service records the source URL, its class, class path, name and
 * description, then its `ARG` type/value pairs and `ATTRIBUTE` name/value pairs. A `CONFIG` root
 * with no `SERVICE` children gives an empty list.
 */
package com.fensalor.service;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * 解析配置服务配置文件的类
 */
public class ServiceConfigParser {
    public List<ServiceConfig> parse(URL url)
            throws ScanException, IOException {
        List<ServiceConfig> list = Utils.newList();
        // The reader is opened from the URL string and closed in the finally block, so a scan
        // failure part-way still releases it.
        XmlReader xr = XmlReader.open(new InputSource(url.toString()));
        try {
        xr.takeStart("CONFIG");
        while (xr.atStart("SERVICE")) {
            ServiceConfig sc = new ServiceConfig(url);
            xr.takeStart("SERVICE");
            sc.setClassName(xr.takeAttribute("CLASS"));
            sc.setClassPath(xr.peekAttribute("CLASSPATH"));
            sc.setName(xr.peekAttribute("NAME"));
            sc.setDescription(xr.peekAttribute("DESCRIPTION"));
            // The two loops run one after the other, so every `ARG` must come before any
            // `ATTRIBUTE`. An `ARG` that follows an `ATTRIBUTE` is left unread when
            // `takeEnd("SERVICE")` runs.
            while (xr.atStart("ARG")) {
                xr.takeStart();
                sc.addArgument(xr.takeAttribute("TYPE"),
                               xr.takeAttribute("VALUE"));
                xr.takeEnd();
            }
            while (xr.atStart("ATTRIBUTE")) {
                xr.takeStart();
                sc.addAttribute(xr.takeAttribute("NAME"),
                                xr.takeAttribute("VALUE"));
                xr.takeEnd();
            }
            xr.takeEnd("SERVICE");
            list.add(sc);
        }
        xr.takeEnd("CONFIG");
        } finally {
            xr.close();
        }
        return list;
    }
}
