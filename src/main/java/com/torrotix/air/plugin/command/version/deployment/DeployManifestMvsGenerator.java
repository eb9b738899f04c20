/*
 * Reads a package manifest file and writes deployManifestMvs XML. Each dataset container appears
 * in manifest order with its type, deleted flag and optional deploy type, and each of its
 * resources appears inside it with its own optional deploy type. Directory containers are skipped.
 */
package com.torrotix.air.plugin.command.version.deployment;

import static com.ibm.urbancode.zos.xml.utils.common.XmlHelper.attr;

import com.ibm.urbancode.zos.xml.utils.common.XmlHelper;
import com.ibm.urbancode.zos.xml.utils.deploy.Container;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;
import com.ibm.urbancode.zos.xml.utils.deploy.Resource;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes DeployManifestMvs.xml: every PDS and sequential container of the deploy manifest, added
 * and deleted, in order.
 */
public final class DeployManifestMvsGenerator {

    public static String generate(String manifestPath) throws XMLStreamException, IOException {
        PackageManifest manifest = PackageManifest.from(manifestPath);
        return XmlHelper.write(w -> {
            w.writeStartElement("deployManifestMvs");
            attr(w, "version", manifest.getVersion());
            for (Container container : manifest.getContainers()) {
                if (container.isDataset()) {
                    w.writeStartElement("container");
                    w.writeAttribute("name", container.getSourceName());
                    w.writeAttribute("type", container.getType());
                    // The deleted attribute is always written, as the text true or false, unlike
                    // the optional deployType attributes that go through attr.
                    w.writeAttribute("deleted", String.valueOf(container.isDeleted()));
                    attr(w, "deployType", container.getDeployType());
                    for (Resource resource : container.getResources()) {
                        w.writeEmptyElement("resource");
                        w.writeAttribute("name", resource.getName());
                        // A resource without its own deploy type gets no attribute, even when its
                        // container has one.
                        attr(w, "deployType", resource.getResourceDeployType());
                    }
                    w.writeEndElement();
                }
            }
            w.writeEndElement();
        });
    }
}
