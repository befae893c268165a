/*
 * Supplies the contents of Google Maps info windows for markers, showing each marker's title and
 * snippet in the node_popup layout. Because getInfoWindow returns null, the map keeps its default
 * frame and asks getInfoContents for the inner view. One popup view is inflated on first use and
 * reused for every marker, with its two text views overwritten each time.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class PopupAdapter implements GoogleMap.InfoWindowAdapter {

    private View popup = null;
    private LayoutInflater inflater = null;

    PopupAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return (null);
    }

    @Override
    public View getInfoContents(Marker marker) {
        if (popup == null) {
            popup = inflater.inflate(R.layout.node_popup, null);
        }

        TextView tv = (TextView) popup.findViewById(R.id.node_popup_title);
        tv.setText(marker.getTitle());

        TextView snippet = (TextView) popup.findViewById(R.id.node_popup_snippet);
        snippet.setText(marker.getSnippet());

        return (popup);
    }
}
