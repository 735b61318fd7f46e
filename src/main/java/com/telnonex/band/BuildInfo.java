/*
 * Holds constant build metadata and formats it. main prints the project name, the version line and
 * fullString.
 */
package com.telnonex.band;

public class BuildInfo {
	public static final String VERSION_NAME = "5.2.12";
	public static final String VERSION_CODE = "1";
	public static final String PROJECT_NAME = "MotionX Active Engine Library";
	public static final String SVN_REVISION = "114558";
	public static final String BUILD_TIME = "Mon Feb  1 12:25:36 2016";
	public static final String MANIFEST_PROJECT = "com.telnonex.activeband";
	public static final String BUILD_TYPE = "RELEASE";

	public static void main(String[] args) {
		System.out.println(PROJECT_NAME);
		System.out.println("Version: "+ getVersionString());
		System.out.println("Copyright 2014");
		System.out.println(fullString());
	}

	/**
	 * Builds one "label:\tvalue" line per constant, each ending in a newline, including the last.
	 */
	public static String fullString() {
		return "Project name:\t"+PROJECT_NAME+
				"\nManifest project:\t"+MANIFEST_PROJECT+
				"\nVersion name:\t"+VERSION_NAME+
				"\nVersion code:\t"+VERSION_CODE+
				"\nSVN Revision:\t"+SVN_REVISION+
				"\nBuild time:\t"+BUILD_TIME+
				"\nBuild type:\t"+BUILD_TYPE+"\n";
	}

	/**
	 * Returns only the version name, not the version code.
	 */
	public static String getVersionString() {
		return VERSION_NAME;
	}

}
