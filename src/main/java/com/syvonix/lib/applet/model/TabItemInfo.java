package com.syvonix.lib.applet.model;

/** One item of the applet's tab bar, from the tabBar list of its app config. */
public class TabItemInfo {

    /** The page the item opens. */
    public String pagePath;

    public String text;

    public String iconPath;

    public String selectedIconPath;
}
