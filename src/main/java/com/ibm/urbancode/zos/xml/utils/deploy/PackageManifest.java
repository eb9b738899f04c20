/*
 * Parses a package manifest XML file in one pass into containers, each with its resources,
 * properties and inputs, plus three attributes of the root manifest element. The parser keeps the
 * current container, resource and inputs as cursors. Properties and resources go to the latest
 * container, an inputs element goes to the open resource or else to the container, and input
 * elements go to the latest inputs. Afterwards callers read the version, the type and format
 * checks, and the added or deleted containers.
 */
package com.ibm.urbancode.zos.xml.utils.deploy;

import static com.ibm.urbancode.zos.xml.utils.common.XmlHelper.attr;

import com.ibm.urbancode.zos.xml.utils.common.XmlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A package manifest (packageManifest.xml, packageManifest_deploy.xml): its containers in
 * document order.
 */
public class PackageManifest {

    /**
     * Containers in document order, and the added and deleted views filter this list.
     */
    private final List<Container> containers = new ArrayList<>();
    private String version;
    private String type;
    private String format;

    public static PackageManifest from(String path) throws XMLStreamException, IOException {
        PackageManifest manifest = new PackageManifest();
        XMLStreamReader r = XmlHelper.reader(path);
        // Cursors that each hold the latest element of their kind and are replaced when the next
        // one starts. Only resource is also cleared, at its end tag.
        Container container = null;
        Resource resource = null;
        Inputs inputs = null;
        while (r.hasNext()) {
            int event = r.next();
            // End events are otherwise ignored, so this check runs before the start-element filter
            // below. <resource/><inputs/> attaches the inputs to the container, while
            // <resource><inputs/></resource> attaches them to the resource.
            if (event == XMLStreamConstants.END_ELEMENT && "resource".equals(r.getLocalName())) {
                // inputs after a resource belong to its container
                resource = null;
            }
            if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            // Unknown element names are skipped. Property, resource and inputs elements require an
            // earlier container element, and input elements an earlier inputs element.
            switch (r.getLocalName()) {
                case "manifest" -> {
                    manifest.version = attr(r, "version");
                    manifest.type = attr(r, "type");
                    manifest.format = attr(r, "format");
                }
                case "container" -> {
                    // deleted is true only for the text "true" in any case, and a missing
                    // attribute gives false.
                    container = new Container(attr(r, "name"), attr(r, "type"), attr(r, "deployType"),
                        Boolean.parseBoolean(attr(r, "deleted")));
                    manifest.containers.add(container);
                }
                // A property without a name attribute is stored under a null key, which
                // LinkedHashMap accepts.
                case "property" -> container.getProperties().put(attr(r, "name"), attr(r, "value"));
                case "resource" -> {
                    resource = new Resource(attr(r, "name"), attr(r, "deployType"), container);
                    container.getResources().add(resource);
                }
                case "inputs" -> {
                    // A missing url becomes "" rather than null, as for each input below.
                    inputs = new Inputs(Objects.toString(attr(r, "url"), ""));
                    if (resource != null) {
                        resource.inputs = inputs;
                    } else {
                        container.inputs = inputs;
                    }
                }
                case "input" -> inputs.getInputs().add(new Input(attr(r, "name"), attr(r, "version"),
                    Objects.toString(attr(r, "url"), ""), attr(r, "compileType")));
            }
        }
        return manifest;
    }

    public String getVersion() {
        return version;
    }

    public boolean isLinkedVersion() {
        // type is compared ignoring case, so "linked" and "LINKED" both match, and a missing type
        // gives false.
        return "LINKED".equalsIgnoreCase(type);
    }

    /**
     * True for the old package format, deployed by OldPackageFormatDeployer.
     */
    public boolean isOldFormat() {
        return "old".equalsIgnoreCase(format);
    }

    public List<Container> getContainers() {
        return containers;
    }

    public List<Container> getAddedContainers() {
        // Each call builds a new unmodifiable list with Stream.toList, but the Container objects
        // are the same ones getContainers returns.
        return containers.stream().filter(c -> !c.isDeleted()).toList();
    }

    public List<Container> getDeletedContainers() {
        return containers.stream().filter(Container::isDeleted).toList();
    }
}
