/*
 * Holds the data for one list row, either a setting entry or a section header, and orders entries
 * by category.
 */
package com.valvator.applications.chronometer;

public class NotificationItem implements Comparable<NotificationItem>
{
    private int image_name;
    private String category;
    private String installButton;
    private String name;
    private String package_name;
    private boolean visible;
    private Boolean switch_label;
    private boolean isSectionHeader;

    /**
     * mVisible is unboxed into a primitive, so it must not be null; every item starts as a
     * non-header.
     */
    public NotificationItem(int mImage_Name, String mName, String mcategory, Boolean mSwitch, String mButton, String mPackage, Boolean mVisible)
    {
        image_name = mImage_Name;
        name = mName;
        category = mcategory;
        switch_label = mSwitch;
        installButton = mButton;
        package_name = mPackage;
        isSectionHeader = false;
        visible = mVisible;
    }
    public int getImage_name()
    {
        return image_name;
    }
    public String getName()
    {
        return name;
    }
    public String getCategory() {return category;}
    public Boolean getSwitch()
    {
        return switch_label;
    }
    public String getButton()
    {
        return installButton;
    }
    public String getPackageName()
    {
        return package_name;
    }
    /**
     * One-way: no setter turns a header back into a normal row.
     */
    public void setToSectionHeader()
    {
        isSectionHeader = true;
    }
    public boolean isSectionHeader()
    {
        return isSectionHeader;
    }
    public Boolean getVisible()
    {
        return visible;
    }
    /**
     * Orders items by String comparison of category, so sorting groups items by category; both
     * categories must be non-null.
     */
    @Override
    public int compareTo(NotificationItem item)
    {
        return category.compareTo(item.category);
    }
}
