/*
 * Supplies what every event shares: a fixed event type, an optional location, the is-tests that
 * compare that type, and casts that rely on the subclass implementing the matching interface.
 * writeAsEncodedUnicode and toString both go through one private write method. It switches on the
 * type, casts this to the matching event interface and reads the values back through it, so a
 * subclass's overridden getters decide the output. Static helpers write names, attributes,
 * external ids and escaped text.
 */
package com.fensalor.xml.stream.event;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.EntityReference;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.NotationDeclaration;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * The base of the event classes: the event type, the location, the type
 * tests and casts, and the writing of the event as XML text.
 */
public abstract class XMLEventImpl implements XMLEvent {

    /**
     * Set once by the constructor and never reassigned, so an event keeps its kind for its whole
     * life.
     */
    private int eventType;
    private Location location;

    protected XMLEventImpl(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isStartElement() {
        return eventType == START_ELEMENT;
    }

    public boolean isAttribute() {
        return eventType == ATTRIBUTE;
    }

    public boolean isNamespace() {
        return eventType == NAMESPACE;
    }

    public boolean isEndElement() {
        return eventType == END_ELEMENT;
    }

    public boolean isEntityReference() {
        return eventType == ENTITY_REFERENCE;
    }

    public boolean isProcessingInstruction() {
        return eventType == PROCESSING_INSTRUCTION;
    }

    public boolean isCharacters() {
        // All three text kinds count, so a CDATA or ignorable white space event also passes and
        // can be cast with asCharacters.
        return eventType == CHARACTERS || eventType == SPACE || eventType == CDATA;
    }

    public boolean isStartDocument() {
        return eventType == START_DOCUMENT;
    }

    public boolean isEndDocument() {
        return eventType == END_DOCUMENT;
    }

    /**
     * Throws ClassCastException when this is not a start element.
     */
    public StartElement asStartElement() {
        return (StartElement) this;
    }

    public EndElement asEndElement() {
        // Like asStartElement, this cast throws ClassCastException when the subclass does not
        // implement EndElement.
        return (EndElement) this;
    }

    public Characters asCharacters() {
        return (Characters) this;
    }

    public QName getSchemaType() {
        return null;
    }

    /**
     * Writes the event as XML text, the way it stands in a document.
     */
    public void writeAsEncodedUnicode(Writer w) throws XMLStreamException {
        // Only an IOException from the writer is wrapped; a runtime exception from a cast or a
        // null value passes through unchanged.
        try {
            write(w);
        } catch (IOException ex) {
            throw new XMLStreamException(ex);
        }
    }

    private void write(Writer w) throws IOException {
        switch (eventType) {
        // Namespaces are written before attributes, each after one space, and the tag is closed
        // with > and never with />. For example, name p:a with xmlns:p="u" and b="1 & 2" gives
        // <p:a xmlns:p="u" b="1 &amp; 2">.
        case START_ELEMENT: {
            StartElement se = (StartElement) this;
            w.write('<');
            writeName(w, se.getName());
            for (Iterator i = se.getNamespaces(); i.hasNext(); ) {
                w.write(' ');
                writeAttribute(w, (Namespace) i.next());
            }
            for (Iterator i = se.getAttributes(); i.hasNext(); ) {
                w.write(' ');
                writeAttribute(w, (Attribute) i.next());
            }
            w.write('>');
            break;
        }
        case END_ELEMENT:
            w.write("</");
            // The namespaces leaving scope at this end are not written; only the name appears.
            writeName(w, ((EndElement) this).getName());
            w.write('>');
            break;
        case ATTRIBUTE:
        case NAMESPACE:
            // Written alone, with no leading space, as name="value"; a NamespaceImpl supplies its
            // xmlns name and URI through its overridden getters.
            writeAttribute(w, (Attribute) this);
            break;
        case CHARACTERS:
        case SPACE:
            // Double quotes stay as they are here, because escape replaces them only when it is
            // given attribute true.
            escape(w, ((Characters) this).getData(), false);
            break;
        case CDATA:
            w.write("<![CDATA[");
            w.write(((Characters) this).getData());
            w.write("]]>");
            break;
        case COMMENT:
            w.write("<!--");
            w.write(((Comment) this).getText());
            w.write("-->");
            break;
        case PROCESSING_INSTRUCTION: {
            ProcessingInstruction pi = (ProcessingInstruction) this;
            w.write("<?");
            w.write(pi.getTarget());
            if (pi.getData() != null && pi.getData().length() > 0) {
                w.write(' ');
                w.write(pi.getData());
            }
            w.write("?>");
            break;
        }
        case START_DOCUMENT: {
            StartDocument sd = (StartDocument) this;
            w.write("<?xml version=\"");
            w.write(sd.getVersion());
            w.write('"');
            // The UTF-8 default of getCharacterEncodingScheme is written only if an encoding was
            // set, while the version is written in every case, "1.0" by default.
            if (sd.encodingSet()) {
                w.write(" encoding=\"");
                w.write(sd.getCharacterEncodingScheme());
                w.write('"');
            }
            if (sd.standaloneSet()) {
                w.write(sd.isStandalone() ? " standalone=\"yes\"" : " standalone=\"no\"");
            }
            w.write("?>");
            break;
        }
        case ENTITY_REFERENCE:
            w.write('&');
            w.write(((EntityReference) this).getName());
            w.write(';');
            break;
        case DTD:
            // The stored declaration text is written whole; the notation and entity lists of a
            // DTDImpl are not used.
            w.write(((DTD) this).getDocumentTypeDeclaration());
            break;
        case NOTATION_DECLARATION: {
            NotationDeclaration nd = (NotationDeclaration) this;
            w.write("<!NOTATION ");
            w.write(nd.getName());
            writeExternalId(w, nd.getPublicId(), nd.getSystemId());
            w.write('>');
            break;
        }
        case ENTITY_DECLARATION: {
            EntityDeclaration ed = (EntityDeclaration) this;
            w.write("<!ENTITY ");
            w.write(ed.getName());
            // A public or system id makes this an external entity, and only then can NDATA follow.
            if (ed.getPublicId() != null || ed.getSystemId() != null) {
                writeExternalId(w, ed.getPublicId(), ed.getSystemId());
                if (ed.getNotationName() != null) {
                    w.write(" NDATA ");
                    w.write(ed.getNotationName());
                }
            } else if (ed.getReplacementText() != null) {
                w.write(" \"");
                // Escaped as an attribute value so that a double quote in the text becomes &quot;
                // and cannot end the quoted literal early; for example say "hi" is written as "say
                // &quot;hi&quot;".
                escape(w, ed.getReplacementText(), true);
                w.write('"');
            }
            w.write('>');
            break;
        }
        default:
            // END_DOCUMENT has no text
        }
    }

    private static void writeName(Writer w, QName name) throws IOException {
        // Only the prefix and local part are written, never the namespace URI; a null or empty
        // prefix writes just the local part.
        String prefix = name.getPrefix();
        if (prefix != null && prefix.length() > 0) {
            w.write(prefix);
            w.write(':');
        }
        w.write(name.getLocalPart());
    }

    private static void writeAttribute(Writer w, Attribute a) throws IOException {
        writeName(w, a.getName());
        w.write("=\"");
        // A null value gives name="", since escape writes nothing for null.
        escape(w, a.getValue(), true);
        w.write('"');
    }

    private static void writeExternalId(Writer w, String publicId, String systemId)
        throws IOException {
        // A public id is written with PUBLIC, followed by the system id when that is set; a system
        // id alone uses SYSTEM; with neither, nothing is written.
        if (publicId != null) {
            w.write(" PUBLIC \"");
            w.write(publicId);
            w.write('"');
            if (systemId != null) {
                w.write(" \"");
                w.write(systemId);
                w.write('"');
            }
        } else if (systemId != null) {
            w.write(" SYSTEM \"");
            w.write(systemId);
            w.write('"');
        }
    }

    private static void escape(Writer w, String s, boolean attribute) throws IOException {
        // A null string writes nothing, rather than the text null.
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // &, < and > are replaced in every case, and " only when attribute is true; every
            // other character, line breaks included, is copied. For example a<b & "c" in text
            // becomes a&lt;b &amp; "c".
            switch (c) {
            case '&':
                w.write("&amp;");
                break;
            case '<':
                w.write("&lt;");
                break;
            case '>':
                w.write("&gt;");
                break;
            case '"':
                if (attribute) {
                    w.write("&quot;");
                } else {
                    w.write(c);
                }
                break;
            default:
                w.write(c);
            }
        }
    }

    public String toString() {
        StringWriter w = new StringWriter();
        try {
            write(w);
        } catch (IOException ex) {
            // a StringWriter does not fail
        } catch (RuntimeException ex) {
            // An event missing a value that write dereferences, such as an EndElementImpl with no
            // name, lands here and yields com.fensalor.xml.stream.event.EndElementImpl[2],
            // END_ELEMENT being 2.
            return getClass().getName() + "[" + eventType + "]";
        }
        return w.toString();
    }
}
