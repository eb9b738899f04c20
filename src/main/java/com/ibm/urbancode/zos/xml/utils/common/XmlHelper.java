/*
 * Gathers the StAX plumbing the manifest classes share. It reads a file into a stream reader,
 * reads and writes attributes with null handling, and turns a Body callback into a whole document
 * string. write opens the document, lets the callback emit the root element, then closes it, so
 * callers write only elements and attributes.
 */
package com.ibm.urbancode.zos.xml.utils.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * StAX code shared by the XML readers and writers. Files are UTF-8.
 */
public final class XmlHelper {

    /**
     * Writes the root element of a document.
     */
    public interface Body {
        void write(XMLStreamWriter w) throws XMLStreamException;
    }

    private XmlHelper() {
    }

    public static XMLStreamReader reader(String path) throws XMLStreamException, IOException {
        // The whole file is read into memory first and decoded as UTF-8, so the reader holds no
        // open file handle.
        return XMLInputFactory.newInstance().createXMLStreamReader(
            new ByteArrayInputStream(Files.readAllBytes(Path.of(path))), "UTF-8");
    }

    /**
     * The attribute of the current element, null when absent.
     */
    public static String attr(XMLStreamReader r, String name) {
        // The null namespace matches the attribute by its local name only.
        return r.getAttributeValue(null, name);
    }

    /**
     * Writes the attribute only when the value is set.
     */
    public static void attr(XMLStreamWriter w, String name, String value) throws XMLStreamException {
        // A null value is skipped rather than written, so reading it back with attr gives null
        // again.
        if (value != null) {
            w.writeAttribute(name, value);
        }
    }

    /**
     * The whole document, with its XML declaration, as a string.
     */
    public static String write(Body body) throws XMLStreamException {
        StringWriter out = new StringWriter();
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        // The declaration names UTF-8 though the result is a String, so whoever saves it must
        // encode it in UTF-8 to match.
        w.writeStartDocument("UTF-8", "1.0");
        body.write(w);
        // writeEndDocument also closes any elements the body left open.
        w.writeEndDocument();
        w.close();
        return out.toString();
    }
}
