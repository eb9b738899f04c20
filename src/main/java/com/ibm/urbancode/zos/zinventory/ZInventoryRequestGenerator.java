/*
 * Builds the JSON array of zInventory entries for one deployment from the XML files in a component
 * version working directory. buildRequestPayload first loads the deploy package manifest and,
 * where present, the dataset and HFS container mappers. It then walks the manifest's containers
 * twice: containers not deleted yield DEPLOY entries first, then deleted ones yield DELETE
 * entries. Directory resources map to the first USS target, PDS resources to every mapped data
 * set, and a sequential container to one entry per mapped target. Inputs become a text summary
 * unless the ignore.zsearch.inputs property is true.
 */
package com.ibm.urbancode.zos.zinventory;

import static com.ibm.urbancode.zos.common.util.DeploymentConstants.CONTAINER_MAPPER_FILE_NAME;
import static com.ibm.urbancode.zos.common.util.DeploymentConstants.CONTAINER_MAPPER_HFS_FILE_NAME;
import static com.ibm.urbancode.zos.common.util.DeploymentConstants.PACKAGE_MANIFEST_FILE_DEPLOY_NAME;

import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.xml.utils.deploy.Container;
import com.ibm.urbancode.zos.xml.utils.deploy.ContainerMap;
import com.ibm.urbancode.zos.xml.utils.deploy.Input;
import com.ibm.urbancode.zos.xml.utils.deploy.Inputs;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;
import com.ibm.urbancode.zos.xml.utils.deploy.Resource;

import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

import javax.xml.stream.XMLStreamException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 *
 * ZInventoryRequestGenerator class extracts data from deployment xml files and
 * generate request payload.
 *
 */
public class ZInventoryRequestGenerator {

	private static final String PDS_MEMBER = "PDSMEMBER";
	private static final String USS_FILE = "USSFILE";
	private static final String SEQUENTIAL = "SEQUENTIAL";
	private static final String INPUTS_URL = "Inputs-url=";
	private static final String SEMI_COLON = " ; ";
	private static final String EMPTY_STRING = "";
	/**
	 * System property that, when parsed as true, blanks the inputs text of every entry.
	 */
	private static final String IGNORE_ZSEARCH_INPUTS = "ignore.zsearch.inputs";
	private static final String DEFAULT_VALUE = "false";
	private static final Predicate<Container> IS_DELETED = Container::isDeleted;
	private static final Predicate<Container> IS_NOT_DELETED = IS_DELETED.negate();

	/**
	 * Shared by every add method and returned as is, so entries build up across repeated
	 * buildRequestPayload calls on one instance.
	 */
	private final JSONArray resourcesList = new JSONArray();
	private final String containerMapperFilePath;
	private final String containerMapperHFSFilePath;
	private final String packageManifestDeployFilePath;
	private final boolean ignoreInputs;

	private ContainerMap datasetContainerMap;
	private ContainerMap hfsContainerMap;
	private PackageManifest packageManifestDeploy;
	/**
	 * Stays null unless the manifest is a linked version; only then does each entry carry
	 * deploy-time.
	 */
	private Long deployTime = null;

	public ZInventoryRequestGenerator(String componentVersionWorkingDir) {
		containerMapperFilePath = componentVersionWorkingDir + File.separator + CONTAINER_MAPPER_FILE_NAME;
		containerMapperHFSFilePath = componentVersionWorkingDir + File.separator + CONTAINER_MAPPER_HFS_FILE_NAME;
		packageManifestDeployFilePath = componentVersionWorkingDir + File.separator + PACKAGE_MANIFEST_FILE_DEPLOY_NAME;
		// Boolean.parseBoolean gives true only for the text true in any case; unset or other
		// values keep inputs in the payload.
		ignoreInputs = Boolean.parseBoolean(System.getProperty(IGNORE_ZSEARCH_INPUTS, DEFAULT_VALUE));
	}

	public JSONArray buildRequestPayload() throws XMLStreamException, IOException {
		// Loading must come first, since the add methods read the manifest, both mappers and
		// deployTime from fields.
		extractDataFromXmlFiles();

		packageManifestDeploy.getContainers().stream().filter(IS_NOT_DELETED)
				.forEach(container -> addJSONObjectsToResourceList(container, ZInventoryAttribute.OPERATION_TYPE_DEPLOY));

		packageManifestDeploy.getContainers().stream().filter(IS_DELETED)
				.forEach(container -> addJSONObjectsToResourceList(container, ZInventoryAttribute.OPERATION_TYPE_DELETE));

		return resourcesList;
	}

	private void addJSONObjectsToResourceList(Container originalContainer, String operationType) {
		// A container that is not a directory, a PDS or sequential adds nothing.
		if (originalContainer.isDirectory()) {
			originalContainer.getResources().forEach(resource ->
					addJSONObjectForDirectoryContainer(resource, operationType, originalContainer));
		} else if (originalContainer.isPds()) {
			// Example: a PDS container with 2 resources mapped to 3 target data sets adds 6
			// entries.
			originalContainer.getResources().forEach(resource ->
					addJSONObjectForPdsContainer(resource, operationType, originalContainer));
		} else if (originalContainer.isSequential()) {
			addJSONObjectForSequentialContainer(originalContainer, operationType);
		}
	}

	private void addJSONObjectForDirectoryContainer(Resource resource, String operationType,
			Container container) {

		JSONObject js = new JSONObject();
		try {
			js.put(ZInventoryAttribute.NAME, resource.getName());
			js.put(ZInventoryAttribute.INPUTS, getInputsForZSearch(resource.getInputs()));
			js.put(ZInventoryAttribute.OPERATION_TYPE, operationType);
			js.put(ZInventoryAttribute.DEPLOY_TYPE, getDeployType(resource));
			if (deployTime != null) {
				js.put(ZInventoryAttribute.DEPLOY_TIME, deployTime);
			}
			js.put(ZInventoryAttribute.TARGET_TYPE, USS_FILE);
			// Looks the container up in the HFS mapper by its source name prefixed with the file
			// separator and uses only the first target. This path needs containerMapperHFS.xml to
			// have existed at load time.
			js.put(ZInventoryAttribute.TARGET,
					hfsContainerMap.getTargets(File.separator + container.getSourceName()).get(0));
		} catch (JSONException e) {
			// Wrapped unchecked because these methods run inside forEach lambdas, which cannot
			// throw JSONException.
			throw new RuntimeException(e);
		}
		resourcesList.put(js);
	}

	private void addJSONObjectForPdsContainer(Resource resource, String operationType,
			Container container) {
		// Needs the dataset mapper from containerMapper.xml; each mapped target gets its own copy
		// of the resource entry.
		for (String target : datasetContainerMap.getTargets(container.getSourceName())) {
			JSONObject js = new JSONObject();
			try {
				js.put(ZInventoryAttribute.NAME, resource.getName());
				js.put(ZInventoryAttribute.INPUTS, getInputsForZSearch(resource.getInputs()));
				js.put(ZInventoryAttribute.OPERATION_TYPE, operationType);
				js.put(ZInventoryAttribute.DEPLOY_TYPE, getDeployType(resource));
				if (deployTime != null) {
					js.put(ZInventoryAttribute.DEPLOY_TIME, deployTime);
				}
				js.put(ZInventoryAttribute.TARGET_TYPE, PDS_MEMBER);
				js.put(ZInventoryAttribute.TARGET, target);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			resourcesList.put(js);
		}
	}

	private String getDeployType(Resource resource) {
		// The resource-level deploy type takes precedence over the container-level one, and an
		// empty string is used when both are null.
		if (resource.getResourceDeployType() != null) {
			return resource.getResourceDeployType();
		} else if (resource.getContainerDeployType() != null) {
			return resource.getContainerDeployType();
		}
		return EMPTY_STRING;
	}

	private void addJSONObjectForSequentialContainer(Container sequentialContainer, String operationType) {
		for (String target : datasetContainerMap.getTargets(sequentialContainer.getSourceName())) {
			JSONObject js = new JSONObject();
			try {
				js.put(ZInventoryAttribute.TARGET_TYPE, SEQUENTIAL);
				js.put(ZInventoryAttribute.INPUTS, getInputsForZSearch(sequentialContainer.getInputs()));
				// The entry is named after the container itself and takes the container's own
				// inputs and deploy type.
				js.put(ZInventoryAttribute.NAME, sequentialContainer.getSourceName());
				js.put(ZInventoryAttribute.DEPLOY_TYPE, sequentialContainer.getDeployType() == null ? EMPTY_STRING :
						sequentialContainer.getDeployType());
				if (deployTime != null) {
					js.put(ZInventoryAttribute.DEPLOY_TIME, deployTime);
				}
				js.put(ZInventoryAttribute.OPERATION_TYPE, operationType);
				js.put(ZInventoryAttribute.TARGET, target);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			resourcesList.put(js);
		}
	}

	private void extractDataFromXmlFiles() throws IOException, XMLStreamException {
		packageManifestDeploy = PackageManifest.from(packageManifestDeployFilePath);
		if (FileHelper.isFileExist(containerMapperFilePath)) {
			datasetContainerMap = ContainerMap.from(containerMapperFilePath);
		}
		if (FileHelper.isFileExist(containerMapperHFSFilePath)) {
			hfsContainerMap = ContainerMap.from(containerMapperHFSFilePath);
		}
		if (packageManifestDeploy.isLinkedVersion()) {
			// One timestamp is taken before any entry is built, so all entries of the payload
			// share it.
			deployTime = System.currentTimeMillis();
		}
	}

	private String getInputsForZSearch(Inputs inputs) {
		// Example with the property unset: url u1 and one input A, version 1, url u2, compile type
		// C give "Inputs-url='u1' ; NAME:- A, VERSION:- 1, URL:- 'u2', COMPILE_TYPE:- C ; ".
		if (ignoreInputs || inputs == null) {
			return EMPTY_STRING;
		}

		StringBuilder builder = new StringBuilder();

		// An empty url appends nothing, so the text then starts directly with the input items;
		// getUrl must not return null here.
		builder.append(inputs.getUrl().isEmpty() ? inputs.getUrl() :
				INPUTS_URL + '\'' + inputs.getUrl() + '\'' + SEMI_COLON);

		inputs.getInputs().forEach(input ->
				builder.append(getInputForZSearch(input))
		);

		return builder.toString();
	}

	private String getInputForZSearch(Input input) {
		return "NAME:- " + input.getName() +
				", VERSION:- " + input.getVersion() +
				", URL:- '" + input.getUrl() + '\'' +
				", COMPILE_TYPE:- " + input.getCompileType() + SEMI_COLON;
	}
}
