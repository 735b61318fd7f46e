package com.telnonex.data;

/**
 * Abstract class containing names of data stores.
 */
public abstract class StoreNames
{
    /**
     * Activity data store name.
     */
    public static String ACTIVITY_STORE_NAME = "MXAE001.DAT";
    
    /**
     * Survey data store name.
     */
    public static String SURVEY_STORE_NAME = "MXAE002.DAT";
}
