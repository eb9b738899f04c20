/*
 * Serialises a DeltaManifest back to XML. The root is deltaDeployed with its version, followed by
 * the created, updated and deleted sections in that fixed order, each listing containers and their
 * resources. Containers and resources share writeFlags, so both carry the optional missing and
 * deployType attributes in the same way.
 */
package com.torrotix.air.plugin.command.version.deployment;

import static com.ibm.urbancode.zos.xml.utils.common.XmlHelper.attr;

import com.ibm.team.enterprise.deployment.common.DeltaManifest;
import com.ibm.urbancode.zos.xml.utils.common.XmlHelper;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackContainer;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackItem;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackResource;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes deltaDeployed.xml; missing and deployType are written only when set.
 */
public final class DeltaDeployedXml {

    public static String from(DeltaManifest manifest) throws XMLStreamException {
        return XmlHelper.write(w -> {
            w.writeStartElement("deltaDeployed");
            attr(w, "version", manifest.getVersion());
            writeContainers(w, "created", manifest.getCreatedContainers());
            writeContainers(w, "updated", manifest.getUpdatedContainers());
            writeContainers(w, "deleted", manifest.getDeletedContainers());
            w.writeEndElement();
        });
    }

    private static void writeContainers(XMLStreamWriter w, String section, List<RollbackContainer> containers)
            throws XMLStreamException {
        // A section element is written even when its list is empty, so all three sections are
        // always present.
        w.writeStartElement(section);
        for (RollbackContainer container : containers) {
            w.writeStartElement("container");
            w.writeAttribute("name", container.getName());
            // The container type is an enum written by its constant name, such as DIRECTORY. A
            // resource type is a plain string and may be absent.
            w.writeAttribute("type", container.getType().name());
            writeFlags(w, container);
            for (RollbackResource resource : container.getResources()) {
                // A resource is an empty element, so all of its attributes, flags included, must
                // be written straight after writeEmptyElement and before the next element starts.
                w.writeEmptyElement("resource");
                w.writeAttribute("name", resource.getName());
                attr(w, "type", resource.getType());
                writeFlags(w, resource);
            }
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    private static void writeFlags(XMLStreamWriter w, RollbackItem item) throws XMLStreamException {
        // A false flag maps to null, so only missing="true" is ever written, never
        // missing="false".
        attr(w, "missing", item.isMissing() ? "true" : null);
        attr(w, "deployType", item.getDeployType());
    }
}
