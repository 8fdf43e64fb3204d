/*
 * Gson-mapped snapshot of one asset's reported position and device state. Each @SerializedName
 * binds a field to the matching JSON key. Every value stays a String, numeric ones included, so
 * parsing is left to the code that reads it.
 */
package ua.landefen.quiktrak.Models;

import com.google.gson.annotations.SerializedName;

public class GPSInfo {

    /**
     * The JSON key assetID maps to id, which is the only annotated field whose Java name differs
     * from its key.
     */
    @SerializedName("assetID")
    public  String id;

    @SerializedName("alt")
    public  String alt;
    @SerializedName("alerts")
    public  String alerts;
    @SerializedName("dataType")
    public  String dataType;
    @SerializedName("direct")
    public  String direct;
    @SerializedName("gsmSignal")
    public  String gsmSignal;
    @SerializedName("imei")
    public  String imei;
    @SerializedName("isLocated")
    public  String isLocated;
    @SerializedName("isRealTime")
    public  String isRealTime;
    @SerializedName("lat")
    public  String lat;
    @SerializedName("launchHours")
    public  String launchHours;
    @SerializedName("lng")
    public  String lng;

    @SerializedName("mileage")
    public  String mileage;
    @SerializedName("originalAlerts")
    public  String originalAlerts;
    @SerializedName("originalStatus")
    public  String originalStatus;

    @SerializedName("positionTime")
    public  String positionTime;
    @SerializedName("positionType")
    public  String positionType;
    @SerializedName("protocolClass")
    public  String protocolClass;

    @SerializedName("satelliteSignal")
    public  String satelliteSignal;
    @SerializedName("speed")
    public  String speed;
    @SerializedName("staticTime")
    public  String staticTime;

    @SerializedName("status")
    public  String status;
    @SerializedName("sysTime")
    public  String sysTime;

    /**
     * icon and name have no annotation, so Gson uses the field names themselves as the JSON keys.
     */
    public String icon;

    public String name;



}
