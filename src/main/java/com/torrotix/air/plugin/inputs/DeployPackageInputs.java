/*
 * Reads the deploy step's parameters from a Properties object, then trims and normalises them and
 * checks them before handing them out. The constructor is private, so callers go through
 * getValidatedInputs, which builds the object and then runs validateInputs. For linked versions
 * validateInputs also rewrites incrementalMode, so that value is only settled after the call. The
 * HFS checks live in validateHFSInputs, which getValidatedInputs does not run and which must be
 * called separately. All other fields are fixed at construction and exposed through getters and
 * predicates.
 */
package com.torrotix.air.plugin.inputs;

import com.ibm.jzos.ZFile;
import com.ibm.team.enterprise.automation.common.VersionType;
import com.ibm.urbancode.zos.xml.utils.common.DeployedVersion;
import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.exceptions.MissingInputException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

/**
 * This class holds all the input parameters for the deploy package step.
 */
public class DeployPackageInputs {

    // Parameter constants
    public static final String RESOURCE_ID = "resourceId";
    public static final String COMPONENT_ID = "componentId";
    public static final String COMPONENT_NAME = "componentName";
    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_ID = "versionId";
    public static final String VERSION_TYPE = "versionType";
    public static final String DEPLOY_BASE_PATH = "deployBasePath";
    public static final String TEMP_DSN_PREFIX = "tempDsnPrefix";
    public static final String PDS_MAPPING = "pdsMapping";

    public static final String CHECK_ACCESS = "checkAccess";
    public static final String ALLOW_CREATE_DATASET = "allowCreateDataset";
    public static final String ALLOW_CREATE_DIRECTORY = "allowCreateDirectory";
    public static final String VERSION_MERGE = "versionMerge";
    public static final String PRINT_LOGS = "printLogs";

    public static final String DELETE_CURRENT_CONTENTS = "deleteCurrentContents";
    public static final String INCREMENTAL_MODE = "incrementalMode";
    public static final String CONTAINER_FILTER = "containerFilter";

    public static final String HFS_TARGET_DIR = "hfsTargetDir";
    public static final String DO_BACKUP = "doBackup";

    public static final String ENVIRONMENT_ID = "environmentId";
    public static final String REPLACE_PDS_MEMBER = "replacePdsMember";
    public static final String ISPF_GATEWAY_PATH = "ispfGatewayPath";

    public static final String CURRENT_VERSION_NAME = "currentVersionName";
    public static final String CURRENT_VERSION_TYPE = "currentVersionType";
    public static final String SKIP_DELETES = "skipDeletes";

    public static final String DEPLOY_USER_ID = "updateDeployUserId";
    /**
     * A sentinel value of the deploy-user property, compared ignoring case in the constructor,
     * rather than a property key like the constants above.
     */
    public static final String AGENT_ID="AGENT ID";
    private final String resourceId;
    private final String componentId;
    private final String componentName;
    private final String versionName;
    private final String versionId;
    private final String versionType;
    private final String tempDsnPrefix;
    private final String pdsMapping;
    private final boolean isCheckAccessEnabled;
    private final boolean isCreateDatasetAllowed;
    private final boolean isCreateDirectoryAllowed;
    private final boolean isMergedVersion;
    private final boolean isPrintLogsEnabled;
    private final boolean isDeleteCurrentContentsEnabled;
    private final String fromVersionName;
    private final String fromVersionType;
    /**
     * Not final because configureDeltaDeployForLinkedVersion can replace the mode given as input.
     */
    private String incrementalMode;
    private final String containerFilter;
    private final String hfsMapping;
    private final String environmentId;
    private final boolean isReplacePdsMemberEnabled;
    private final String ispfGatewayBinPath;
    private final boolean skipDeletes;
    /**
     * True when the deploy-user input names a user or the agent sentinel; deployUserId then holds
     * that user, or an empty string for the sentinel or when the feature is off.
     */
    private final boolean useDeployTime;
    private final String deployUserId;
    private final boolean isBackupEnabled;

    /**
     * True when HfsMappingHelper finds no comma-separated mapping in the raw hfsTargetDir input.
     */
    private final boolean isOldHfsMappingFormat;
    private final DeployedVersion deployedVersion;

    /**
     * Every key read here must be present, since Properties.getProperty returns null for a missing
     * key and the trim call then throws NullPointerException. Values are only read and normalised
     * here; checking them is left to validateInputs.
     */
    private DeployPackageInputs(Properties inputProperties) {
        this.resourceId = inputProperties.getProperty(RESOURCE_ID).trim();
        this.componentId = inputProperties.getProperty(COMPONENT_ID).trim();
        this.componentName = inputProperties.getProperty(COMPONENT_NAME).trim();
        this.versionName = inputProperties.getProperty(VERSION_NAME).trim();
        this.versionId = inputProperties.getProperty(VERSION_ID).trim();
        this.fromVersionName = inputProperties.getProperty(CURRENT_VERSION_NAME).trim();
        this.fromVersionType = inputProperties.getProperty(CURRENT_VERSION_TYPE).trim();
        this.versionType = inputProperties.getProperty(VERSION_TYPE).trim();
        var passedTempDsnPrefix = inputProperties.getProperty(TEMP_DSN_PREFIX).trim();

        // When no DSN prefix input is provided, use the default value for the user.
        this.tempDsnPrefix = passedTempDsnPrefix.isEmpty() ? ZFile.getDefaultHLQ()
                                                          : passedTempDsnPrefix;
        // The PDS mapping is stored upper-cased, so an input of a.b becomes A.B.
        this.pdsMapping = inputProperties.getProperty(PDS_MAPPING).trim().toUpperCase();
        this.incrementalMode = inputProperties.getProperty(INCREMENTAL_MODE).trim();
        this.containerFilter = inputProperties.getProperty(CONTAINER_FILTER).trim();
        this.ispfGatewayBinPath = inputProperties.getProperty(ISPF_GATEWAY_PATH).trim();
        this.environmentId = inputProperties.getProperty(ENVIRONMENT_ID).trim();

        // Only the form returned by HfsMappingHelper.determineMapping is kept; the raw text is
        // used just once more, to record which format it was written in.
        var hfsTargetDir = inputProperties.getProperty(HFS_TARGET_DIR).trim();
        this.isOldHfsMappingFormat = !HfsMappingHelper.hasCommaSeparatedMapping(hfsTargetDir);
        this.hfsMapping = HfsMappingHelper.determineMapping(hfsTargetDir);

        // Boolean.parseBoolean gives true only for "true" in any case, so values such as yes, 1 or
        // an empty string all give false.
        this.isCheckAccessEnabled = Boolean.parseBoolean(
                inputProperties.getProperty(CHECK_ACCESS).trim());
        this.isCreateDatasetAllowed = Boolean.parseBoolean(
                inputProperties.getProperty(ALLOW_CREATE_DATASET).trim());
        this.isCreateDirectoryAllowed = Boolean.parseBoolean(
                inputProperties.getProperty(ALLOW_CREATE_DIRECTORY).trim());
        this.isMergedVersion = Boolean.parseBoolean(
                inputProperties.getProperty(VERSION_MERGE).trim());
        this.isPrintLogsEnabled = Boolean.parseBoolean(
                inputProperties.getProperty(PRINT_LOGS).trim());
        this.isDeleteCurrentContentsEnabled = Boolean.parseBoolean(
                inputProperties.getProperty(DELETE_CURRENT_CONTENTS).trim());
        this.isBackupEnabled = Boolean.parseBoolean(inputProperties.getProperty(DO_BACKUP).trim());
        this.isReplacePdsMemberEnabled = Boolean.parseBoolean(inputProperties.getProperty(REPLACE_PDS_MEMBER).trim());
        this.deployedVersion = new DeployedVersion(inputProperties);
        this.skipDeletes = Boolean.parseBoolean(inputProperties.getProperty(SKIP_DELETES).trim());
        // Example: NONE in any case, or an empty value, turns the deploy-time update off. AGENT ID
        // turns it on with an empty id, so validateInputs skips the user lookup. USER01 turns it
        // on and keeps USER01 to be checked.
        var inputDeployUserId = inputProperties.getProperty(DEPLOY_USER_ID).trim();
        if(!inputDeployUserId.equalsIgnoreCase("NONE") && !inputDeployUserId.isEmpty()){
            if(inputDeployUserId.equalsIgnoreCase(AGENT_ID)){
                this.useDeployTime = true;
                this.deployUserId="";
            }else{
                this.useDeployTime = true;
                this.deployUserId = inputDeployUserId;
            }
        }else{
            this.useDeployTime = false;
            this.deployUserId="";
        }
    }

    /**
     * The only public way to build the object: any missing or invalid input ends in an exception
     * here, so a returned instance has passed every check in validateInputs.
     */
    public static DeployPackageInputs getValidatedInputs(Properties inputProperties)
            throws IOException, InterruptedException {
        DeployPackageInputs inputs = new DeployPackageInputs(inputProperties);
        inputs.validateInputs();
        return inputs;
    }

    /**
     * Checks run in order and stop at the first failure. The incremental mode is validated before
     * the linked-version rewrite, so the rewrite always starts from a valid value.
     */
    private void validateInputs() throws IOException, InterruptedException {
        InputsValidator.checkIfEmpty(componentId, "Component Id");
        InputsValidator.checkIfEmpty(versionId, "Version Id");

        validateVersionType(versionType);
        // The current version's type is checked only when a current version name was given, so an
        // empty type is accepted for a first deploy.
        if (!fromVersionName.isEmpty()) {
            validateVersionType(fromVersionType);
        }
        validateIncrementalMode();
        if (isLinkedVersion()) {
            configureDeltaDeployForLinkedVersion();
        }
        InputsValidator.checkIfEmpty(ispfGatewayBinPath, "ISPF Gateway Path");
        InputsValidator.checkIfEmpty(environmentId, "Environment Id");
        if (isMergedVersion && hasContainerFilter()) {
            throw new InvalidInputException("Container Filters is not supported for a merged version");
        }

        // The length check uses the resolved prefix, so a default HLQ taken from ZFile is held to
        // the same limit as a typed prefix.
        InputsValidator.checkDsnPrefixLength(tempDsnPrefix);
        // The external user lookup runs only for a named user; both the agent sentinel and NONE
        // leave the id empty and skip it.
        if(!deployUserId.isEmpty()) {
            if (!InputsValidator.doesUserExists(deployUserId)) {
                throw new IllegalArgumentException("UserId " + deployUserId + " provided to update ISPF stats does not exist in the system.");
            }
        }
    }

    /**
     * The second check fails only when backup and delete-contents are both on and the version type
     * is anything other than FULL, ignoring case; for a FULL version both flags may be set.
     */
    public void validateHFSInputs() {
        if (hfsMapping.isEmpty()) {
            throw new MissingInputException("Version contains HFS files. HFS Mapping is required.");
        }
        if (isBackupEnabled && isDeleteCurrentContentsEnabled && versionTypeIsNotFull()) {
            throw new InvalidInputException("Backup of the target directory cannot be taken since we are deleting the " +
                    "target directory contents. Either the checkbox " +
                    "'Delete the Target Directory contents' should be selected or " +
                    "the checkbox 'Backup for Rollback' checkbox should be selected. " +
                    "Please make the necessary changes and rerun deployment.");
        }
    }

    /**
     * The type is upper-cased before the enum lookup, so full and Full are both accepted; an
     * unknown name is reported together with the list of enum constants.
     */
    private void validateVersionType(String versionType) {
        InputsValidator.checkIfEmpty(versionType, "Version Type");
        try {
            VersionType.valueOf(versionType.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new InvalidInputException("Invalid version type - " + versionType + ". Valid Version Types are "
                    + Arrays.toString(VersionType.values()));
        }
    }

    /**
     * Unlike the version type, the mode is not upper-cased, so valueOf needs the exact constant
     * name, while the incrementalModeIs predicates below compare ignoring case.
     */
    private void validateIncrementalMode() {
        InputsValidator.checkIfEmpty(incrementalMode, "Delta Deploy");
        try {
            IncrementalMode.valueOf(incrementalMode);
        } catch (IllegalArgumentException e) {
            throw new InvalidInputException("Invalid delta deploy - " + incrementalMode
                    + ". Valid delta deploy values are " + Arrays.toString(IncrementalMode.values()));
        }
    }

    // For linked versions the Inventory delta deploy is replaced by Full, and Run-time is used
    // whenever the current version is of type Incremental or Full or there is no current version.
    private void configureDeltaDeployForLinkedVersion() {
        // Example: INVENTORY with no current version becomes FULL here and then RUNTIME below,
        // because the second step overrides the first; INVENTORY with a current version of type
        // LINKED stays FULL.
        if (incrementalModeIsInventory()) {
            incrementalMode = IncrementalMode.FULL.name();
        }

        if (isFromVersionTypeIncrementalOrFull() || fromVersionName.isEmpty()) {
            incrementalMode = IncrementalMode.RUNTIME.name();
        }
    }

    /**
     * Compares ignoring case; an empty current version type gives false.
     */
    private boolean isFromVersionTypeIncrementalOrFull() {
        return fromVersionType.equalsIgnoreCase(VersionType.INCREMENTAL.name())
                || fromVersionType.equalsIgnoreCase(VersionType.FULL.name());
    }

    private boolean versionTypeIsNotFull() {
        return !versionType.equalsIgnoreCase(VersionType.FULL.name());
    }

    public boolean incrementalModeIsRuntime() {
        return incrementalMode.equalsIgnoreCase(IncrementalMode.RUNTIME.name());
    }

    public boolean incrementalModeIsInventory() {
        return incrementalMode.equalsIgnoreCase(IncrementalMode.INVENTORY.name());
    }

    public boolean incrementalModeIsFull() {
        return incrementalMode.equalsIgnoreCase(IncrementalMode.FULL.name());
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getComponentId() {
        return componentId;
    }
    
    public String getComponentName() {
        return componentName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getVersionType() {
        return versionType;
    }

    public boolean isCheckAccessEnabled() {
        return isCheckAccessEnabled;
    }

    public String getPdsMapping() {
        return pdsMapping;
    }

    public String getTempDsnPrefix() {
        return tempDsnPrefix;
    }

    public boolean isCreateDirectoryAllowed() {
        return isCreateDirectoryAllowed;
    }

    public boolean isCreateDatasetAllowed() {
        return isCreateDatasetAllowed;
    }

    public boolean isMergedVersion() {
        return isMergedVersion;
    }

    public boolean isPrintLogsEnabled() {
        return isPrintLogsEnabled;
    }
    
    public boolean isDeleteCurrentContentsEnabled() {
        return isDeleteCurrentContentsEnabled;
    }

    public String getContainerFilter() {
        return containerFilter;
    }

    /**
     * A filter counts as set whenever the trimmed input is non-empty, so a whitespace-only value
     * means no filter.
     */
    public boolean hasContainerFilter() {
        return !containerFilter.isEmpty();
    }

    public String getHfsMapping() {
        return hfsMapping;
    }

    public boolean isOldHfsMappingFormat() {
        return isOldHfsMappingFormat;
    }

    public boolean isBackupEnabled() {
        return isBackupEnabled;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    /**
     * Inverse of the replacePdsMember input: true whenever that flag was anything but "true".
     */
    public boolean isReplacePdsMemberDisabled() {
        return !isReplacePdsMemberEnabled;
    }

    public String getIspfGatewayBinPath() {
        return ispfGatewayBinPath;
    }

    public DeployedVersion getDeployedVersion() {
        return deployedVersion;
    }

    /**
     * Compared ignoring case; a true result makes validateInputs rewrite the incremental mode.
     */
    public boolean isLinkedVersion() {
        return versionType.equalsIgnoreCase(VersionType.LINKED.name());
    }

    public String getFromVersionName() {
        return fromVersionName;
    }

    public String getFromVersionType() {
        return fromVersionType;
    }

    public boolean shouldSkipDeletes(){ return skipDeletes ;}

    /**
     * Set in the constructor from the deploy-user input; can be true while getDeployUserId returns
     * an empty string for the agent sentinel.
     */
    public boolean useDeployTime() {return useDeployTime; }
    public String getDeployUserId(){
        return deployUserId;
    }
}
