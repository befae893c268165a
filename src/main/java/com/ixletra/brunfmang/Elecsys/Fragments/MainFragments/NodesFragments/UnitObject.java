/*
 * Holds one unit's map data as public, mutable fields: an id, name, colour and latitude/longitude
 * strings from the constructor, plus a marker left null and a connected-node count that starts at
 * zero.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments;

import com.google.android.gms.maps.model.Marker;

public class UnitObject {
    public String unitSysId;
    public Marker marker;
    public String unitName;

    public String lat;
    public String lng;

    public String color;

    public int numOfNodesConnected = 0;

    public UnitObject(String unitSysId, String unitName, String lat, String lng, String color) {
        this.unitSysId = unitSysId;
        this.unitName = unitName;
        this.lat = lat;
        this.lng = lng;
        this.color = color;
    }
}
