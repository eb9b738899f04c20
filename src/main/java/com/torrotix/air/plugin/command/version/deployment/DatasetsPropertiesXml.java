/*
 * Builds datasetProperties XML from a package manifest file. Each added container that is a
 * dataset becomes one dataset element with its name and type, holding one empty property element
 * per entry of its properties map. Directory containers, and containers that getAddedContainers
 * does not return, are left out.
 */
package com.torrotix.air.plugin.command.version.deployment;

import com.ibm.urbancode.zos.xml.utils.common.XmlHelper;
import com.ibm.urbancode.zos.xml.utils.deploy.Container;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;

import java.io.IOException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Writes datasetProperties.xml: every added PDS and sequential container with its properties.
 */
public final class DatasetsPropertiesXml {

    public static String generate(String manifestPath) throws XMLStreamException, IOException {
        PackageManifest manifest = PackageManifest.from(manifestPath);
        return XmlHelper.write(w -> {
            w.writeStartElement("datasetProperties");
            for (Container container : manifest.getAddedContainers()) {
                if (container.isDataset()) {
                    w.writeStartElement("dataset");
                    w.writeAttribute("name", container.getSourceName());
                    w.writeAttribute("type", container.getType());
                    // Properties come out in the map's own iteration order. An empty map gives a
                    // dataset element with no children.
                    for (Map.Entry<String, String> property : container.getProperties().entrySet()) {
                        w.writeEmptyElement("property");
                        w.writeAttribute("name", property.getKey());
                        w.writeAttribute("value", property.getValue());
                    }
                    w.writeEndElement();
                }
            }
            w.writeEndElement();
        });
    }
}
