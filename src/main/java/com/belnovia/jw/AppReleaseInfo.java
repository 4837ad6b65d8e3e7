/*
 * Holds fixed build and release metadata as private static fields, each exposed through a static
 * getter; nothing here computes or changes these values at run time.
 */
package com.belnovia.jw;

import java.util.Date;

public class AppReleaseInfo {

	/**
	 * Created from a fixed millisecond count since the epoch, so it reflects the build rather than
	 * when the program runs.
	 */
	private static Date buildDate = new Date(1713983483681L);

	public final static Date getBuildDate() {
		return buildDate;
	}

	private static String project = "wikidtoken";

	public final static String getProject() {
		return project;
	}
	private static String revisionNum = "1";

	public final static String getRevisionNum() {
		return revisionNum;

	}

	private static String buildTimeStamp = "2024-04-24T18:31:22+0000";

	public final static String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Copyright 2001-2024 Sample Corp.";

	public final static String getCopyright() {
		return copyright;
	}

	private static String versionNum = "5.5";

	public final static String getVersionNum() {
		return versionNum;
	}

	/**
	 * Set independently of project and versionNum, so editing either of those does not update this
	 * string.
	 */
	private static String version = "wikidtoken-5.5.1";

	public final static String getVersion() {
		return version;
	}

	private static String organization = "Sample Corp.";

	public final static String getOrganization() {
		return organization;
	}

	private static String home = "https://www.sample-corp.example";

	public final static String getHome() {
		return home;
	}

}
