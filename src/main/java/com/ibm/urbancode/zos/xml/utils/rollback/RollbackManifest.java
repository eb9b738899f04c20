/*
 * Reads deltaDeployed.xml back into the three DeltaManifest lists in one streaming pass. A
 * created, updated or deleted element selects the list that the following container elements join.
 * Each resource element joins the most recent container. The shared read helper copies the missing
 * flag and deploy type onto either kind of item.
 */
package com.ibm.urbancode.zos.xml.utils.rollback;

import static com.ibm.urbancode.zos.xml.utils.common.XmlHelper.attr;

import com.ibm.team.enterprise.deployment.common.DeltaManifest;
import com.ibm.urbancode.zos.xml.utils.common.ContainerType;
import com.ibm.urbancode.zos.xml.utils.common.XmlHelper;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The containers created, updated and deleted by a deployment, read back from deltaDeployed.xml.
 */
public class RollbackManifest extends DeltaManifest {

    public static RollbackManifest from(String path) throws XMLStreamException, IOException {
        RollbackManifest manifest = new RollbackManifest();
        XMLStreamReader r = XmlHelper.reader(path);
        // Cursors: containers is the list chosen by the latest section element, and container is
        // the latest container read.
        List<RollbackContainer> containers = null;
        RollbackContainer container = null;
        while (r.hasNext()) {
            if (r.next() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            switch (r.getLocalName()) {
                case "created" -> containers = manifest.getCreatedContainers();
                case "updated" -> containers = manifest.getUpdatedContainers();
                case "deleted" -> containers = manifest.getDeletedContainers();
                case "container" -> {
                    // valueOf needs the type attribute to be exactly PDS, SEQUENTIAL or DIRECTORY.
                    // Another value throws IllegalArgumentException, and a missing one throws
                    // NullPointerException.
                    container = new RollbackContainer(attr(r, "name"), ContainerType.valueOf(attr(r, "type")));
                    containers.add(read(container, r));
                }
                // Resources go to the latest container, even if a new section element came between
                // them.
                case "resource" ->
                    container.getResources().add(read(new RollbackResource(attr(r, "name"), attr(r, "type")), r));
            }
        }
        return manifest;
    }

    /**
     * Generic, so one method serves containers and resources and returns the item with its exact
     * type, ready to add to a typed list.
     */
    private static <T extends RollbackItem> T read(T item, XMLStreamReader r) {
        // missing is set only for the text "true" in any case, so an absent attribute or other
        // text leaves it false.
        if (Boolean.parseBoolean(attr(r, "missing"))) {
            item.setMissing();
        }
        item.setDeployType(attr(r, "deployType"));
        return item;
    }
}
