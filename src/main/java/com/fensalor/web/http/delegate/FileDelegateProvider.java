/*
 * Serves pre-loaded file contents as HTML for request paths listed in an XML rules file. The
 * constructor reads the rules once: each allow item maps a URI to the bytes of a cache file and a
 * charset, kept in memory for the life of the instance. process strips the query string and
 * matches the path case-insensitively against the loaded URIs. It then writes the stored bytes, or
 * returns false when nothing matches.
 */
package com.fensalor.web.http.delegate;

import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.xml.reader.XmlReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

public class FileDelegateProvider implements DelegateProvider
{

    /**
     * Resolved through Config.getFile; when the file is absent, every map stays empty and process
     * always returns false.
     */
    private static String CONFIG_FILE = "config/delegate-rules.xml";

    private Map<String, byte[]> allows = Utils.newMap();

    private Map<String, String> allowsCharSet = Utils.newMap();

    private List<String> denys = Utils.newList();

    public FileDelegateProvider()
    {
        init();
    }

    private void init()
    {
        File file = Config.getFile(CONFIG_FILE);
        if (file != null && file.exists() && file.isFile())
        {
            try
            {
                XmlReader reader = XmlReader.open(file, XmlUtil.getDefaultResolver());
                // The reader expects allow before deny, both present; an element out of order
                // throws, and the outer catch keeps whatever items were loaded up to that point.
                reader.takeStart("rules");
                reader.takeStart("allow");

                while (!reader.atEnd())
                {
                    reader.takeStart("item");
                    String uri = reader.takeAttribute("uri");
                    String cacheFile = reader.takeAttribute("cache");
                    String charset = reader.takeAttribute("charset");
                    // A cache file that cannot be read skips only this item; takeEnd still runs,
                    // so parsing continues with the next one.
                    try
                    {
                        ByteArrayOutputStream barray = new ByteArrayOutputStream();
                        FileInputStream fis = new FileInputStream(new File(cacheFile));
                        try
                        {
                            int len = 0;
                            while ((len = fis.read()) != -1)
                            {
                                barray.write(len);
                            }
                        }
                        finally
                        {
                            fis.close();
                        }
                        allows.put(uri, barray.toByteArray());
                        allowsCharSet.put(uri, charset);
                    }
                    catch (Exception e)
                    {

                    }
                    reader.takeEnd("item");
                }

                reader.takeEnd("allow");
                reader.takeStart("deny");

                while (!reader.atEnd())
                {
                    reader.takeStart("item");
                    String uri = reader.takeAttribute("uri");
                    denys.add(uri);
                    reader.takeEnd("item");
                }
                reader.takeEnd("deny");
                reader.takeEnd("rules");
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Claims every request, so with notModify enabled in ConnectionDelegate every request is
     * answered with 304.
     */
    public boolean accept(HttpProtocol protocol)
    {
        return true;
    }

    /**
     * Returns the stored key spelling so lookups in both maps succeed, for example
     * "/Index.HTML?id=3" becomes "/Index.HTML" and matches key "/index.html", returning
     * "/index.html"; returns null for a null URI or no match.
     */
    private String getURI(String uri)
    {
        String[] array = allows.keySet().toArray(new String[allows.keySet().size()]);
        if (uri != null && uri.indexOf('?') >= 0)
        {
            uri = uri.substring(0, uri.indexOf('?'));
        }
        for (String str : array)
        {
            if (uri != null && uri.equalsIgnoreCase(str))
            {
                return str;
            }
        }
        return null;
    }

    public void afterProcess(HttpProtocol protocol)
    {

    }

    public void beforeProcess(HttpProtocol protocol)
    {

    }

    public boolean process(HttpProtocol protocol)
    {
        String uri = getURI(protocol.requestURI);
        byte[] content = allows.get(uri);
        String charset = allowsCharSet.get(uri);
        if (protocol.requestURI == null || content == null)
        {
            return false;
        }
        try
        {
            String cType = "text/html";
            // A blank charset gives plain text/html; "UTF-8" gives text/html;charset=UTF-8.
            if (charset != null && charset.trim().length() > 0)
            {
                cType += ";charset=" + charset;
            }
            protocol.response.setContentType(cType);

            // A failure in setting the type or writing is reported as false, not thrown.
            protocol.getHttpOutputStream().write(content);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

}
