/*
 * Holds one history point set through the constructor: a long date, coordinates as doubles, a
 * float speed and a long mileage.
 */
package ua.landefen.quiktrak.Models;

public class HistoryGPSInfo {
    public long date;
    public double lat;
    public double lng;
    public float speed;
    public long mileage;

    public HistoryGPSInfo(long date, double lat, double lng, float speed, long mileage) {
        this.date = date;
        this.lat = lat;
        this.lng = lng;
        this.speed = speed;
        this.mileage = mileage;
    }
}
