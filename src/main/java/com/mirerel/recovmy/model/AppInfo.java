/*
 * Holds one app entry's icon resource id, display name and package name, which the app list
 * adapter shows and uses to build a store link.
 */
package com.mirerel.recovmy.model;

public class AppInfo {
    private int iconResId;
    private String name;
    private String packageName;

    public String getName() {
        return name;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setPackageName(String packageName){
        this.packageName=packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
