/*
 * Plain holder for an asset's settings and status, all strings. It has no Gson annotations, so
 * JSON keys must match the field names exactly.
 */
package ua.landefen.quiktrak.Models;

public class TrekObj {

    public String id;
    public String name;
    public String tag;
    public String imei;
    public String speed;
    public String initMileage;
    public String initAccHours;
    public String attr1;
    public String attr2;
    public String attr3;
    public String attr4;
    public String attr5;
    public String speedUnit;
    public String icon;

    public String alerts;
    public String positionTime;
    public String beMonitor;
    public String state;
    public String features;

    public String prdtName;
}
