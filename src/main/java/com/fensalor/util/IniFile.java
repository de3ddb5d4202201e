/*
 * Keeps an INI-style file in memory as section names mapped to ordered key/value maps. The
 * constructor loads the file once if it exists. Getters read the maps, while setProperty and
 * removeSection change them and, when autoSave is set, rewrite the whole file through save.
 * getSection hands out the live inner map, so changes made through it reach the file only on the
 * next save. Sections and keys keep insertion order because both levels are LinkedHashMaps.
 */
package com.fensalor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A file of named sections of key=value lines:
 * <pre>
 * [section]
 * key=value
 * </pre>
 * Sections and keys keep their order. A missing file reads as empty.
 */
public class IniFile {

    private final File file;
    private final String charset;
    private final boolean autoSave;
    private final Map<String, Map<String, String>> sections =
        new LinkedHashMap<String, Map<String, String>>();

    public IniFile(String path, boolean autoSave) throws IOException {
        this(path, "UTF-8", autoSave);
    }

    /**
     * @param autoSave save the file after each change
     */
    public IniFile(String path, String charset, boolean autoSave) throws IOException {
        this.file = new File(path);
        this.charset = charset;
        this.autoSave = autoSave;
        // isFile is false for a missing path or a directory, so both start empty; a missing file
        // is created by the first save.
        if (file.isFile()) {
            load();
        }
    }

    private void load() throws IOException {
        BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), charset));
        try {
            Map<String, String> section = null;
            String line;
            while ((line = in.readLine()) != null) {
                // Trimming comes before every test, so indented comments and headers are still
                // recognised; blank lines and lines starting with ';' or '#' are skipped.
                line = line.trim();
                if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // A header seen twice reuses its existing map through getSection, so the keys
                    // merge and a repeated key keeps its later value.
                    section = getSection(line.substring(1, line.length() - 1));
                } else if (section != null) {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        // A line with no '=' becomes a key with an empty value. Splitting at the
                        // first '=' makes "a = b=c" key "a" and value "b=c".
                        section.put(line, "");
                    } else {
                        section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns the live map of the section, made empty when the section is
     * new; changes to it are changes of the file.
     */
    public synchronized Map<String, String> getSection(String name) {
        Map<String, String> section = sections.get(name);
        if (section == null) {
            section = new LinkedHashMap<String, String>();
            sections.put(name, section);
        }
        return section;
    }

    public synchronized Set<String> getSectionNames() {
        // The key set is a live view of the section map, not a copy.
        return sections.keySet();
    }

    public synchronized String getProperty(String section, String key) {
        Map<String, String> s = sections.get(section);
        return s == null ? null : s.get(key);
    }

    public synchronized void setProperty(String section, String key, String value)
        throws IOException {
        getSection(section).put(key, value);
        if (autoSave) {
            save();
        }
    }

    public synchronized void removeSection(String name) throws IOException {
        sections.remove(name);
        if (autoSave) {
            save();
        }
    }

    public synchronized void save() throws IOException {
        // The whole file is rewritten from the in-memory maps, so comments and blank lines read
        // from the original are not kept.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), charset);
        try {
            for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
                // Empty sections are not written, so a section created only by getSection
                // disappears after a save and reload.
                if (s.getValue().isEmpty()) {
                    continue;
                }
                out.write("[" + s.getKey() + "]\n");
                for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                    out.write(e.getKey() + "=" + e.getValue() + "\n");
                }
                out.write("\n");
            }
        } finally {
            out.close();
        }
    }
}
