/*
 * Turns the current state of an XMLStreamReader into a standalone XMLEvent object, choosing the
 * event class by the reader's event type and copying its name, text, attributes, namespaces and
 * location. Unlike the event classes, the allocator keeps state across calls: every start element
 * pushes a list of its namespace bindings onto scopes and every end element pops one, so a start
 * element's namespace context reflects all enclosing declarations. Because of that, one allocator
 * must be fed the events of one stream in document order, and newInstance gives a fresh, empty one
 * for another stream.
 */
package com.fensalor.xml.stream.event;

import com.fensalor.xml.reader.Doctype;
import com.fensalor.xml.stream.NamespaceContextImpl;
import com.fensalor.xml.stream.XMLStreamReaderImpl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.NotationDeclaration;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.stream.util.XMLEventConsumer;

/**
 * The implementation of <code>XMLEventAllocator</code>.
 */
public class XMLEventAllocatorImpl implements XMLEventAllocator {

    public XMLEventAllocatorImpl() {
        context = new NamespaceContextImpl();
    }

    /**
     * Returns a new allocator with empty scopes rather than this one, since this one's scope stack
     * tracks the stream it has been reading.
     */
    public XMLEventAllocator newInstance() {
        return new XMLEventAllocatorImpl();
    }

    public XMLEvent allocate(XMLStreamReader reader)
        throws XMLStreamException
    {
        // SPACE and CDATA share the characters path with CHARACTERS; types with no case, such as
        // ATTRIBUTE or NAMESPACE, fall through to the exception below.
        switch (reader.getEventType()) {
            case XMLStreamConstants.START_ELEMENT:
                return createStartElement(reader);
            case XMLStreamConstants.END_ELEMENT:
                return createEndElement(reader);
            case XMLStreamConstants.PROCESSING_INSTRUCTION:
                return createProcessingInstruction(reader);
            case XMLStreamConstants.CHARACTERS:
                return createCharacters(reader);
            case XMLStreamConstants.COMMENT:
                return createComment(reader);
            case XMLStreamConstants.SPACE:
                return createCharacters(reader);
            case XMLStreamConstants.START_DOCUMENT:
                return createStartDocument(reader);
            case XMLStreamConstants.END_DOCUMENT:
                return createEndDocument(reader);
            case XMLStreamConstants.ENTITY_REFERENCE:
                return createEntityReference(reader);
            case XMLStreamConstants.DTD:
                return createDTD(reader);
            case XMLStreamConstants.CDATA:
                return createCharacters(reader);
        }

        throw new XMLStreamException("Unable to allocate event[" + reader.getEventType() + "]");
    }

    public void allocate(XMLStreamReader reader, XMLEventConsumer consumer)
        throws XMLStreamException
    {
        consumer.add(allocate(reader));
    }

    private XMLEvent createStartDocument(XMLStreamReader reader) {
        StartDocumentImpl event = new StartDocumentImpl();

        event.setLocation(reader.getLocation());
        event.setVersion(reader.getVersion());
        event.setCharacterEncodingScheme(reader.getCharacterEncodingScheme());

        // The standalone flag is copied only when the declaration gave one, so otherwise the event
        // keeps its own default.
        if (reader.standaloneSet()) {
            event.setStandalone(reader.isStandalone());
        }

        return event;
    }

    private XMLEvent createEndDocument(XMLStreamReader reader) {
        EndDocumentImpl event = new EndDocumentImpl();
        event.setLocation(reader.getLocation());
        return event;
    }

    private XMLEvent createStartElement(XMLStreamReader reader) {
        // Opens the scope before reading the namespaces so the bindings declared on this element
        // land in its own new scope; the matching pop is in createEndElement.
        context.openScope();
        scopes.add(new ArrayList<String[]>());

        List<Attribute> attributes = new ArrayList<Attribute>();
        List<Namespace> namespaces = new ArrayList<Namespace>();

        // Each attribute event takes the reader's location at the start tag, along with its DTD
        // type and whether it was specified or defaulted.
        int count = reader.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            AttributeImpl attribute = new AttributeImpl();
            attribute.setLocation(reader.getLocation());
            attribute.setName(reader.getAttributeName(i));
            attribute.setValue(reader.getAttributeValue(i));
            attribute.setDTDType(reader.getAttributeType(i));
            attribute.setSpecified(reader.isAttributeSpecified(i));
            attributes.add(attribute);
        }

        count = reader.getNamespaceCount();
        for (int i = 0; i < count; ++i) {
            NamespaceImpl namespace = new NamespaceImpl();
            namespace.setLocation(reader.getLocation());
            // The event keeps the raw prefix, which may be null for a default declaration, while
            // the bindings store it as empty; for example xmlns="urn:a" records the pair {"",
            // "urn:a"}.
            String prefix = reader.getNamespacePrefix(i);
            namespace.setPrefix(prefix);
            String namespaceURI = reader.getNamespaceURI(i);
            namespace.setNamespaceURI(namespaceURI);
            namespaces.add(namespace);
            context.addNamespace(prefix == null ? "" : prefix, namespaceURI);
            scopes.get(scopes.size() - 1).add(new String[] { prefix == null ? "" : prefix, namespaceURI });
        }

        StartElementImpl event = new StartElementImpl();
        event.setLocation(reader.getLocation());
        event.setName(reader.getName());
        event.setAttributes(attributes);
        event.setNamespaces(namespaces);
        // Each start element gets its own copy of the namespace scopes in effect at this point.
        event.setNamespaceContext(snapshotContext());
        return event;
    }

    private XMLEvent createEndElement(XMLStreamReader reader) {
        // Pops the innermost scope; the emptiness check keeps an end element with no matching
        // start from throwing IndexOutOfBoundsException.
        context.closeScope();
        if (!scopes.isEmpty()) {
            scopes.remove(scopes.size() - 1);
        }

        // At an end element the reader reports the namespaces going out of scope; these are copied
        // onto the event, and no namespace context is attached.
        int count = reader.getNamespaceCount();
        List<Namespace> namespaces = new ArrayList<Namespace>(count);
        for (int i = 0; i < count; ++i) {
            NamespaceImpl namespace = new NamespaceImpl();
            namespace.setLocation(reader.getLocation());
            namespace.setPrefix(reader.getNamespacePrefix(i));
            namespace.setNamespaceURI(reader.getNamespaceURI(i));
            namespaces.add(namespace);
        }

        EndElementImpl event = new EndElementImpl();
        event.setLocation(reader.getLocation());
        event.setName(reader.getName());
        event.setNamespaces(namespaces);
        return event;
    }

    private XMLEvent createCharacters(XMLStreamReader reader) {
        int eventType = reader.getEventType();
        // Text the reader flags as all whitespace is reported as SPACE, so a run of spaces and
        // newlines read as CHARACTERS becomes a SPACE event; CDATA keeps its type even when it is
        // whitespace.
        if (eventType == XMLEvent.CHARACTERS && reader.isWhiteSpace()) {
            eventType = XMLEvent.SPACE;
        }

        CharactersImpl chars = new CharactersImpl(eventType);

        chars.setLocation(reader.getLocation());
        chars.setData(reader.getText());

        return chars;
    }

    private XMLEvent createEntityReference(XMLStreamReader reader) {
        EntityReferenceImpl entity = new EntityReferenceImpl();
        entity.setLocation(reader.getLocation());
        entity.setName(reader.getLocalName());
        return entity;
    }

    private XMLEvent createProcessingInstruction(XMLStreamReader reader) {
        ProcessingInstructionImpl pi = new ProcessingInstructionImpl();
        pi.setLocation(reader.getLocation());
        pi.setTarget(reader.getPITarget());
        pi.setData(reader.getPIData());
        return pi;
    }

    private XMLEvent createComment(XMLStreamReader reader) {
        CommentImpl comment  = new CommentImpl();
        comment.setLocation(reader.getLocation());
        comment.setText(reader.getText());
        return comment;
    }

    private XMLEvent createDTD(XMLStreamReader reader) {
        DTDImpl dtd = new DTDImpl();
        dtd.setLocation(reader.getLocation());
        dtd.setDocumentTypeDeclaration(reader.getText());

        // Notation and entity declarations are filled in only when the reader is this library's
        // own XMLStreamReaderImpl with a parsed Doctype; any other reader yields a DTD event
        // holding just the declaration text.
        if (reader instanceof XMLStreamReaderImpl) {
            Doctype d = ((XMLStreamReaderImpl) reader).getDoctype();
            if (d != null) {
                List<NotationDeclaration> notations = new ArrayList<NotationDeclaration>();
                List<EntityDeclaration> entities = new ArrayList<EntityDeclaration>();
                for (Doctype.Notation n : d.getNotations()) {
                    NotationDeclarationImpl notation = new NotationDeclarationImpl();
                    notation.setName(n.getName());
                    notation.setPublicId(n.getPublicID());
                    notation.setSystemId(n.getSystemID());
                    notations.add(notation);
                }
                for (Doctype.Entity e : d.getEntities()) {
                    EntityDeclarationImpl entity = new EntityDeclarationImpl();
                    entity.setName(e.getName());
                    entity.setPublicId(e.getPublicID());
                    entity.setSystemId(e.getSystemID());
                    entity.setNotationName(e.getNotationName());
                    entities.add(entity);
                }
                dtd.setProcessedDTD(d);
                dtd.setNotations(notations);
                dtd.setEntities(entities);
            }
        }

        return dtd;
    }

    /**
     * Rebuilds a new context from scopes, outermost first, opening one scope per enclosing element
     * and re-adding its bindings; for example with <a xmlns:p="u1"><b xmlns:q="u2"> the snapshot
     * for b has two scopes, p to u1 and then q to u2. Later pushes and pops on scopes do not touch
     * a snapshot already handed out.
     */
    private NamespaceContextImpl snapshotContext() {
        NamespaceContextImpl snapshot = new NamespaceContextImpl();
        for (List<String[]> scope : scopes) {
            snapshot.openScope();
            for (String[] binding : scope) {
                snapshot.addNamespace(binding[0], binding[1]);
            }
        }
        return snapshot;
    }

    /**
     * Tracks the same bindings as scopes through openScope, addNamespace and closeScope, but
     * events receive snapshots built from scopes, not this object.
     */
    private NamespaceContextImpl context;

    /**
     * One list of {prefix, URI} pairs per start element still open, innermost last; its size
     * equals the current element depth unless end elements outnumber starts.
     */
    private List<List<String[]>> scopes = new ArrayList<List<String[]>>();
}
