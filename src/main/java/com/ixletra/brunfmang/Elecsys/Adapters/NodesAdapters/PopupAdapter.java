/*
 * Supplies the contents of map marker info windows from a node popup layout, filled with the
 * marker's title and snippet.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class PopupAdapter implements GoogleMap.InfoWindowAdapter {
    private View popup = null;
    private LayoutInflater inflater = null;

    public PopupAdapter(LayoutInflater inflater){
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the default window frame, and the map then asks getInfoContents for
        // the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Inflated once and reused, so each call overwrites the previous marker's text.
        if(popup == null){
            popup = inflater.inflate(R.layout.node_popup, null);
        }

        TextView tv = popup.findViewById(R.id.node_popup_title);
        tv.setText(marker.getTitle());
        tv = popup.findViewById(R.id.node_popup_snippet);
        tv.setText(marker.getSnippet());

        return(popup);
    }
}
