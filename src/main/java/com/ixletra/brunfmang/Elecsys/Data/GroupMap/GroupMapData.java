/*
 * Holds one site's map marker data: its position, name, status, site id and three alarm flags.
 */
package com.ixletra.brunfmang.Elecsys.Data.GroupMap;

public class GroupMapData {
    /**
     * Latitude and longitude are kept as strings, not numbers.
     */
    public String lat;
    public String lng;
    public String name;
    /**
     * The constructor takes boxed Booleans, so any of these three flags may be null.
     */
    public Boolean isInterrupt;
    public Boolean isLostComm;
    public Boolean isRecentAlarm;
    public String status;
    public String siteId;

    public GroupMapData(String lat, String lng, String name, Boolean isInterrupt, Boolean isLostComm, Boolean isRecentAlarm, String status, String siteId) {
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.isInterrupt = isInterrupt;
        this.isLostComm = isLostComm;
        this.isRecentAlarm = isRecentAlarm;
        this.status = status;
        this.siteId = siteId;
    }
}
