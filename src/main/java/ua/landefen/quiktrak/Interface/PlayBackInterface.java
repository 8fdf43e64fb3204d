/*
 * Requests history GPS data for a range whose begin and end dates are given as strings.
 */
package ua.landefen.quiktrak.Interface;

public interface PlayBackInterface {
    void getHistoryGPSInfo(String beginDate, String endDate);
}
