/*
 * Holds two banner strings that mark the start of a job submission section and of a job output
 * section.
 */
package com.ibm.urbancode.zos.common.util;

	public class JobConstants {

		public static final String SUBMITTING_STRING = "=================================== Submitting";
		public static final String JOB_OUTPUT_STRING = "=================================== Output";
	}
