/*
 * Holds fixed build metadata as string constants and formats it for display or logging.
 */
package com.valvator.applications.chronometer;

class Version {
    public static final String VERSION_NAME = "8.0.2";
    public static final String VERSION_CODE = "269";
    public static final String SVN_REVISION = "119083";
    public static final String BUILD_TIME = "Fri Apr 15 11:39:27 2016";
    public static final String BUILD_TYPE = "RELEASE";
    public static final String PROJECT_NAME = "MotionX-365";
    public static final String MANIFEST_PROJECT = "com.valvator.applications.chronometer";

    /**
     * Builds seven lines, each a label, a tab and its value followed by a newline, such as
     * "Version name:" then a tab and VERSION_NAME.
     */
    public static String fullString() {
        StringBuilder buff = new StringBuilder();
        buff.append("Project name:\t").append(PROJECT_NAME).append('\n');
        buff.append("Manifest project:\t").append(MANIFEST_PROJECT).append('\n');
        buff.append("Version name:\t").append(VERSION_NAME).append('\n');
        buff.append("Version code:\t").append(VERSION_CODE).append('\n');
        buff.append("SVN Revision:\t").append(SVN_REVISION).append('\n');
        buff.append("Build time:\t").append(BUILD_TIME).append('\n');
        buff.append("Build type:\t").append(BUILD_TYPE).append('\n');
        
        return buff.toString();
    }

    /**
     * Returns only VERSION_NAME, without the code, revision or build details.
     */
    public static String getVersionString() {
        return VERSION_NAME;
    }
}
