/*
 * Upgrade package entry: id, name, icon, package name, integer version_code, version string, size,
 * description and url.
 */
package com.ralnevio.lucky.api.data;

public class UpgreadeData {
    public String id;
    public String name;
    public String icon;
    public String packagename;
    public int version_code;
    public String ver;
    public String size;
    public String desc;
    public String url;
}
