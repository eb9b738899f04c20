/*
 * Holds fixed file and folder names that deployment steps share, so each step finds the same
 * working files. ZInventoryRequestGenerator, for one, joins CONTAINER_MAPPER_FILE_NAME,
 * CONTAINER_MAPPER_HFS_FILE_NAME and PACKAGE_MANIFEST_FILE_DEPLOY_NAME to a component version
 * working directory with the platform file separator. The values carry no directory part, so the
 * caller decides which folder each name resolves against.
 */
package com.ibm.urbancode.zos.common.util;

public final class DeploymentConstants {
	public static final String MAPPING_RULER_DELIMITER = ",";
	public static final String CONTAINER_MAPPER_FILE_NAME = "containerMapper.xml";
	public static final String CONTAINER_MAPPER_HFS_FILE_NAME = "containerMapperHFS.xml";
	public static final String TEMP_FILE_NEW_HFS_FORMAT = "tempFileNewVersion.xml";
	public static final String PACKAGE_FILE_NAME = "package.zip";
	public static final String PROCESSED_PACKAGE_FILE_NAME = "processed_package.zip";
	public static final String PACKAGE_MANIFEST_FILE_NAME = "packageManifest.xml";
	public static final String PACKAGE_MANIFEST_UTF_8_FILE_NAME = "packageManifest_utf8.xml";
	public static final String DEPLOY_MANIFEST_FILE_NAME = "deployManifest.xml";
	public static final String PACKAGE_MANIFEST_FILE_DEPLOY_NAME = "packageManifest_deploy.xml";
	public static final String PACKAGE_MANIFEST_FILE_BACKUP_DEPLOY_NAME = "packageManifest_backup_deploy.xml";
	public static final String DEPLOY_MANIFEST_MVS_XML = "DeployManifestMvs.xml";
	public static final String DATASET_PROPERTIES_XML = "datasetProperties.xml";
	public static final String BACKUP_DATASET_PROPERTIES_XML = "backupDatasetProperties.xml";
	public static final String DEPLOY_CONTAINER_TRACKER = "deployContainerTracker.txt";
	public static final String DEPLOY_TIME_TRACKER = "timeTracker.txt";
	public static final String Z_INVENTORY_JSON_FILE_NAME = "zInventory.json";
	public final static String ROLLBACK_MANIFEST_FILE_NAME = "rollbackManifest.xml";
	public final static String DEPLOY_DELTA_FILE_NAME = "deltaDeployed.xml";
	public final static String DEPLOY_BACKUP_FILE_NAME = "backup.zip";
	public final static String ADDITIONAL_FOLDER_FOR_BASE_PATH = "deploy";
	public final static String HFS_UNPACK_DIR = "unpacked";
	public final static String CHECK_ACCESS_DS_FILE_NAME = "dataSetListFile";
	public final static String START_ISPF_SCRIPT = "startispf.sh";

	/**
	 * Private and empty so the class cannot be instantiated; only its static constants are meant
	 * to be read.
	 */
	private DeploymentConstants() {
		/* empty */
	}
}
