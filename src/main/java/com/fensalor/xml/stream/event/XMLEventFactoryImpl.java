/*
 * Builds event objects directly from caller-supplied values instead of from a reader, for code
 * that writes or rewrites event streams. Every create method allocates a fresh event and stamps it
 * with the location last passed to setLocation, which starts as null and applies only to events
 * made after the call. The overloads for one event kind differ in which fields they fill, and any
 * field not passed is left at the event class's own initial value.
 */
package com.fensalor.xml.stream.event;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.EntityReference;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * The implementation of <code>XMLEventFactory</code>.
 */
public class XMLEventFactoryImpl extends XMLEventFactory {

    public XMLEventFactoryImpl() {
    }

    /**
     * The location is held by reference and shared by every later event until it is replaced.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Parameters come prefix first but QName takes namespace URI, local name, prefix, so they are
     * reordered here; the same reordering recurs in the element factories below.
     */
    public Attribute createAttribute(String prefix, String namespaceURI, String localName, String value) {
        QName name = new QName(namespaceURI, localName, prefix);
        return createAttribute(name, value);
    }

    /**
     * The one-argument QName gives the attribute no namespace URI and an empty prefix.
     */
    public Attribute createAttribute(String localName, String value) {
        return createAttribute(new QName(localName), value);
    }

    /**
     * Only name, value and location are set; unlike attributes made by the allocator, the DTD type
     * and the specified flag are left unset.
     */
    public Attribute createAttribute(QName name, String value) {
        AttributeImpl attr = new AttributeImpl();

        attr.setLocation(location);
        attr.setName(name);
        attr.setValue(value);

        return attr;
    }

    /**
     * An empty prefix marks a default namespace declaration, as xmlns="uri" would.
     */
    public Namespace createNamespace(String namespaceURI) {
        NamespaceImpl namespace = new NamespaceImpl();

        namespace.setLocation(location);
        namespace.setPrefix("");
        namespace.setNamespaceURI(namespaceURI);

        return namespace;
    }

    public Namespace createNamespace(String prefix, String namespaceURI){
        NamespaceImpl ns = new NamespaceImpl();

        ns.setLocation(location);
        ns.setPrefix(prefix);
        ns.setNamespaceURI(namespaceURI);

        return ns;
    }

    /**
     * The iterators are drained into new lists by StartElementImpl, so they are consumed here and
     * must yield Attribute and Namespace objects respectively; no namespace context is set, so
     * getNamespaceURI on the result returns null.
     */
    public StartElement createStartElement(QName name, Iterator attributes, Iterator namespaces) {
        StartElementImpl event = new StartElementImpl();

        event.setLocation(location);
        event.setName(name);
        event.setAttributes(attributes);
        event.setNamespaces(namespaces);

        return event;
    }

    /**
     * With no iterators given, the event keeps the empty attribute and namespace lists from its
     * field initializers.
     */
    public StartElement createStartElement(String prefix, String namespaceURI, String localName) {
        StartElementImpl event = new StartElementImpl();

        event.setLocation(location);
        event.setName(new QName(namespaceURI, localName, prefix));

        return event;
    }

    public StartElement createStartElement(String prefix, String namespaceURI, String localName,
                                           Iterator attr, Iterator ns)
    {
        StartElementImpl event = new StartElementImpl();

        event.setLocation(location);
        event.setName(new QName(namespaceURI, localName, prefix));
        event.setAttributes(attr);
        event.setNamespaces(ns);

        return event;
    }

    /**
     * The only start-element overload that attaches a namespace context, which is stored as given,
     * so prefix lookups go to that object.
     */
    public StartElement createStartElement(String prefix, String namespaceUri, String localName,
                                           Iterator attr, Iterator ns, NamespaceContext context)
    {
        StartElementImpl event = new StartElementImpl();

        event.setLocation(location);
        event.setName(new QName(namespaceUri, localName, prefix));
        event.setAttributes(attr);
        event.setNamespaces(ns);
        event.setNamespaceContext(context);

        return event;
    }

    public EndElement createEndElement(QName name, Iterator namespaces) {
        EndElementImpl event = new EndElementImpl();
        event.setLocation(location);
        event.setName(name);
        event.setNamespaces(namespaces);
        return event;
    }

    public EndElement createEndElement(String prefix, String namespaceUri, String localName) {
        EndElementImpl event = new EndElementImpl();
        event.setLocation(location);
        event.setName(new QName(namespaceUri, localName, prefix));
        return event;
    }

    public EndElement createEndElement(String prefix, String namespaceUri,
                                       String localName, Iterator namespaces)
    {
        EndElementImpl event = new EndElementImpl();

        event.setLocation(location);
        event.setName(new QName(namespaceUri, localName, prefix));
        event.setNamespaces(namespaces);

        return event;
    }

    /**
     * The character factories differ only in event type: createSpace and createIgnorableSpace both
     * yield SPACE, and createCData sets CDATA.
     */
    public Characters createCharacters(String content) {
        CharactersImpl chars = new CharactersImpl(XMLEvent.CHARACTERS);
        chars.setLocation(location);
        chars.setData(content);
        return chars;
    }

    public Characters createCData(String content) {
        CharactersImpl chars = new CharactersImpl(XMLEvent.CDATA);
        chars.setLocation(location);
        chars.setData(content);
        return chars;
    }

    public Characters createSpace(String content) {
        CharactersImpl chars = new CharactersImpl(XMLEvent.SPACE);
        chars.setLocation(location);
        chars.setData(content);
        return chars;
    }

    public Characters createIgnorableSpace(String content) {
        CharactersImpl chars = new CharactersImpl(XMLEvent.SPACE);
        chars.setLocation(location);
        chars.setData(content);
        return chars;
    }

    public StartDocument createStartDocument() {
        StartDocumentImpl event = new StartDocumentImpl();
        event.setLocation(location);
        return event;
    }

    /**
     * Of the start-document overloads only this one sets the standalone flag; the shorter ones
     * leave version, encoding or standalone at StartDocumentImpl's defaults.
     */
    public StartDocument createStartDocument(String encoding, String version, boolean standalone) {
        StartDocumentImpl event = new StartDocumentImpl();
        event.setLocation(location);
        event.setCharacterEncodingScheme(encoding);
        event.setVersion(version);
        event.setStandalone(standalone);
        return event;
    }

    public StartDocument createStartDocument(String encoding, String version) {
        StartDocumentImpl event = new StartDocumentImpl();
        event.setLocation(location);
        event.setCharacterEncodingScheme(encoding);
        event.setVersion(version);
        return event;
    }

    public StartDocument createStartDocument(String encoding) {
        StartDocumentImpl event = new StartDocumentImpl();
        event.setLocation(location);
        event.setCharacterEncodingScheme(encoding);
        return event;
    }

    public EndDocument createEndDocument() {
        EndDocumentImpl event = new EndDocumentImpl();
        event.setLocation(location);
        return event;
    }

    /**
     * The declaration is stored as given; nothing checks that its name matches name.
     */
    public EntityReference createEntityReference(String name, EntityDeclaration declaration) {
        EntityReferenceImpl reference = new EntityReferenceImpl();
        reference.setLocation(location);
        reference.setName(name);
        reference.setDeclaration(declaration);
        return reference;
    }

    public Comment createComment(String text) {
        CommentImpl comment = new CommentImpl();
        comment.setLocation(location);
        comment.setText(text);
        return comment;
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        ProcessingInstructionImpl event = new ProcessingInstructionImpl();
        event.setLocation(location);
        event.setTarget(target);
        event.setData(data);
        return event;
    }

    /**
     * Only the declaration text is set, so unlike DTD events from the allocator this one carries
     * no parsed notations or entities.
     */
    public DTD createDTD(String dtd) {
        DTDImpl dt = new DTDImpl();
        dt.setLocation(location);
        dt.setDocumentTypeDeclaration(dtd);
        return dt;
    }

    /**
     * Null until setLocation is called.
     */
    private Location location;
}
