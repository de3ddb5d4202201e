package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.ws.util.XMLStreamUtils;

import java.io.IOException;

import javax.xml.stream.XMLStreamReader;

/**
 * The common nested elements provided by many top level
 * elements provided by deployment descriptors.
 *
 */
public class Descriptor {
    private String description;
    private String displayName;
    private String smallIcon;
    private String largeIcon;
    
    public Descriptor(String description, String displayName, 
            String smallIcon, String largeIcon) {
        this.description = description;
        this.displayName = displayName;
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
    }
    
    /**
     * Reads the <code>description</code>, <code>display-name</code> and
     * <code>icon</code> elements and returns them as a Descriptor.
     * The <code>description</code> texts are concatenated; the description
     * is an empty string if there are no <code>description</code> elements.
     */
    public static Descriptor readDescriptionGroup(XmlReader reader)
            throws ScanException, IOException {
        StringBuffer desc = new StringBuffer();
        String dname = null;
        String small = null;
        String large = null;
        // Takes the group elements in any order and number, and stops at the first other element
        // or when not at a start tag, leaving the reader positioned there.
        while (reader.atStart()) {
            String start = reader.peekStart();
            if (start.equals("description")) {
                // Description texts are appended with no separator, so "a" and "b" give "ab".
                desc.append(reader.takeLeaf("description"));
            } else if (start.equals("display-name")) {
                // When display-name repeats, the last one wins.
                dname = reader.takeLeaf("display-name");
            } else if (start.equals("icon")) {
                // Each icon replaces both icon values, so only the last icon element is kept.
                reader.takeStart();
                small = reader.peekLeaf("small-icon");
                large = reader.peekLeaf("large-icon");
                reader.takeEnd();
            } else {
                break;
            }
        }
        // The description is never null; display name and icons stay null when their elements are
        // absent.
        return new Descriptor(desc.toString(), dname, small, large);
    }

    /**
     * Skips zero or more <code>description</code>, <code>display-name</code>
     * and <code>icon</code> elements.
     */
    public static void skipDesciptionGroup(XmlReader reader)
            throws ScanException, IOException {
        // Same stopping rule as readDescriptionGroup, so skipping and reading leave the reader at
        // the same element.
        while (reader.atStart()) {
            String start = reader.peekStart();
            if (start.equals("description")) {
                reader.skipBranch();
            } else if (start.equals("display-name")) {
                reader.skipBranch();
            } else if (start.equals("icon")) {
                reader.skipBranch();
            } else {
                break;
            }
        }
    }
    
    /**
     * Skips zero or more <code>description</code>, <code>display-name</code>
     * and <code>icon</code> elements.
     */
    public static void skipDesciptionGroup(XMLStreamReader reader) {
        // StAX form of the skip; the loop ends as soon as the reader is not on a start element or
        // meets a name outside the group.
        while (reader.isStartElement()) {
            String name = reader.getLocalName();
            if (name.equals("description")) {
                XMLStreamUtils.skipToNextSiblingElement(reader);
            } else if (name.equals("display-name")) {
                XMLStreamUtils.skipToNextSiblingElement(reader);
            } else if (name.equals("icon")) {
                XMLStreamUtils.skipToNextSiblingElement(reader);
            } else {
                break;
            }
        }
    }

    /**
     * Reads zero or more <code>description</code> elements and returns
     * their texts concatenated.
     * 
     * Returns an empty string if there are no 
     * <code>description</code> elements.
     */
    public static String readDescription(XmlReader reader) 
            throws ScanException, IOException {
        StringBuffer description = new StringBuffer();
        // Only leading description elements are taken; a description after some other element is
        // not read here.
        while (reader.atStart("description")) {
            description.append(reader.takeLeaf("description"));
        }
        return description.toString();
    }

    /**
     * Skips zero or more <code>description</code> elements.
     */
    public static void skipDescription(XmlReader reader)
            throws ScanException, IOException {
        while (reader.atStart("description")) {
            reader.skipBranch();
        }
    }
    
    /**
     * Skips zero or more <code>description</code> elements.
     */
    public static void skipDesciption(XMLStreamReader reader) {
        // Stops at the first start element with another name, or when the reader is not on a start
        // element.
        while (reader.isStartElement() &&
               reader.getLocalName().equals("description")) {
            XMLStreamUtils.skipToNextSiblingElement(reader);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }
}
