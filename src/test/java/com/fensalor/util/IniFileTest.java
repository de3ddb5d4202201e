/*
 * Checks that writes made through the map that getSection returns for an absent section, and
 * through setProperty, are written by save. A second IniFile on the same path must read both
 * entries back. Removing one of the two sections must then leave a single section name.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void makesAbsentSectionAndSavesIt() throws Exception {
        File f = new File(tmp.getRoot(), ".moduleDiscovery");
        IniFile ini = new IniFile(f.getPath(), false);
        Map<String, String> section = ini.getSection("__jarFileList");
        section.put("lib.jar", "123");
        ini.setProperty("lib.jar-com.x.Detector", "com.x.A", "com.x.A");
        ini.save();

        IniFile again = new IniFile(f.getPath(), false);
        assertEquals("123", again.getSection("__jarFileList").get("lib.jar"));
        assertEquals("com.x.A", again.getSection("lib.jar-com.x.Detector").get("com.x.A"));
        again.removeSection("lib.jar-com.x.Detector");
        assertEquals(1, again.getSectionNames().size());
    }
}
