/*
 * Holds one node's map and link data as public, mutable fields. These cover its identity (serial,
 * id, name, site), its position as latitude and longitude strings, the unit it is linked to, the
 * units that have seen it, signal, intensity and status numbers, a colour, and link and contact
 * times as strings. The constructor fills every field except marker, which stays null until
 * assigned, and it always overwrites serialNumber's empty default.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class NodeObject {
    public String serialNumber = "";
    public Marker marker;
    public String lat;
    public String lng;
    public String nodeName;
    public String linkedToUnitSysId;
    public String color;

    /**
     * The constructor stores the caller's list reference, so the caller's later changes to that
     * list show through this object.
     */
    public ArrayList<String> seenByUnitSysId;
    public String siteSysId;
    public int id;
    public int rssi;

    public String dateLinked;
    public String dateLastContact;
    public int intensity;

    public int nodeStatus;

    public NodeObject(ArrayList<String> seenByUnitSysId, String serialNumber, int nodeStatus, String lat, String lng, String nodeName, String linkedToUnitSysId, String color, String siteSysId, int id, int rssi, String dateLinked, String dateLastContact, int intensity) {

        this.seenByUnitSysId = seenByUnitSysId;
        this.serialNumber = serialNumber;
        this.nodeStatus = nodeStatus;
        this.lat = lat;
        this.lng = lng;
        this.nodeName = nodeName;
        this.linkedToUnitSysId = linkedToUnitSysId;
        this.color = color;
        this.siteSysId = siteSysId;
        this.id = id;
        this.rssi = rssi;
        this.dateLinked = dateLinked;
        this.dateLastContact = dateLastContact;
        this.intensity = intensity;
    }


}
