/*
 * Parses a container-mapping XML file into a map from each source name to its ordered target
 * names, and writes such a map back out as XML. from walks the document as a flat stream of
 * events. It remembers the list of the most recent container, so each following target element is
 * added to it. getTargets is the lookup, and toXml emits containerMap, container and target
 * elements from a map.
 */
package com.ibm.urbancode.zos.xml.utils.deploy;

import static com.ibm.urbancode.zos.xml.utils.common.XmlHelper.attr;

import com.ibm.urbancode.zos.xml.utils.common.XmlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The targets of each source container (containerMapper.xml, containerMapperHFS.xml).
 */
public class ContainerMap {

    /**
     * A HashMap, so source order is not kept, but each list keeps its targets in document order.
     */
    private final Map<String, List<String>> targetsBySource = new HashMap<>();

    public static ContainerMap from(String path) throws XMLStreamException, IOException {
        ContainerMap map = new ContainerMap();
        XMLStreamReader r = XmlHelper.reader(path);
        List<String> targets = null;
        while (r.hasNext()) {
            if (r.next() == XMLStreamConstants.START_ELEMENT) {
                if ("container".equals(r.getLocalName())) {
                    // computeIfAbsent merges a source listed twice into one list, in document
                    // order, and a container with no source attribute is keyed by null.
                    targets = map.targetsBySource.computeIfAbsent(attr(r, "source"), s -> new ArrayList<>());
                } else if ("target".equals(r.getLocalName())) {
                    // A target needs an earlier container element. getElementText returns the text
                    // and leaves the reader at the target's end tag, so the loop continues with
                    // the next element.
                    targets.add(r.getElementText());
                }
            }
        }
        return map;
    }

    /**
     * The targets in order; an empty list for a source that is not listed.
     */
    public List<String> getTargets(String source) {
        // List.of() is immutable, so adding to the result fails for an unknown source, while a
        // known source returns its live list.
        return targetsBySource.getOrDefault(source, List.of());
    }

    /**
     * The containerMap document of the given targets.
     */
    public static String toXml(Map<String, ? extends Collection<String>> targetsBySource) throws XMLStreamException {
        // The given map's iteration order decides the element order, and a source with no targets
        // gives an empty container element. {"A.LOAD": ["B.LOAD", "C.LOAD"]} becomes
        // <containerMap><container
        // source="A.LOAD"><target>B.LOAD</target><target>C.LOAD</target></container></containerMap>.
        return XmlHelper.write(w -> {
            w.writeStartElement("containerMap");
            for (Map.Entry<String, ? extends Collection<String>> entry : targetsBySource.entrySet()) {
                w.writeStartElement("container");
                w.writeAttribute("source", entry.getKey());
                for (String target : entry.getValue()) {
                    w.writeStartElement("target");
                    w.writeCharacters(target);
                    w.writeEndElement();
                }
                w.writeEndElement();
            }
            w.writeEndElement();
        });
    }
}
