/*
 * Shows a bottom menu for choosing one of three display types for a GoogleMap, and remembers the
 * choice in the "mapPrefs" shared preferences under the key "mapType". onCreateView wires the
 * close button, finds the row views, attaches click listeners and then highlights the saved type.
 * A click on a row's image highlights that row, switches mMap to the matching type and commits the
 * string to preferences. mMap has to be supplied through setMap or onMapReady before any row is
 * clicked. Closing the menu hides the dim overlays and slide-up panels, which it finds from the
 * root of the whole view tree.
 */
package com.ixletra.brunfmang.Elecsys.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public class SiteMapSlideUpMenu extends Fragment implements OnMapReadyCallback {
    /**
     * Created in prepareInitialMapType and shared by the three selection handlers, which each
     * write and commit one value through it.
     */
    private SharedPreferences.Editor mapPrefsEditor;
    /**
     * Set either by setMap or by onMapReady; the onXxxMap methods call setMapType on it directly.
     */
    private GoogleMap mMap;
    private TextView hybrid_text_view;
    private TextView satelite_text_view;
    private TextView standard_text_view;
    private RelativeLayout hybrid_rel_layout;
    private RelativeLayout standard_rel_layout;
    private RelativeLayout satelite_rel_layout;
    private ImageView    hybrid_image_view;
    private ImageView    standard_image_view;
    private ImageView    satelite_image_view;
    private Context       context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.site_map_slide_up_menu, container, false);
        context = getContext();

        prepareCloseMenuBtn(view);

        // These two steps come after the close button and before prepareInitialMapType because the
        // listener and highlight methods read the view fields that prepareMapTypeViews fills.
        prepareMapTypeViews(view);
        prepareMapTypeSelection();

        prepareInitialMapType();

        return view;
    }

    private void prepareInitialMapType() {
        // check for active map type
        SharedPreferences mapPrefs = context.getSharedPreferences("mapPrefs", Context.MODE_PRIVATE);
        mapPrefsEditor = mapPrefs.edit();
        // An empty default stands for a preference that was never saved, and the check below then
        // falls back to the standard row.
        String mapType = mapPrefs.getString("mapType", "");

        if(mapType.isEmpty()) {
            standardViewHighlighted();
        }else {
            // The cases must match the strings written by the selection handlers, so "hybrid"
            // highlights the hybrid row. Any other stored value matches no case and leaves the
            // rows in their layout colours.
            switch(mapType) {
                case "normal":
                    standardViewHighlighted();
                    break;
                case "hybrid":
                    hybridViewHighlighted();
                    break;
                case "satelite":
                    sateliteViewHighlighted();
                    break;
            }
        }
    }

    /**
     * Gives the menu the map that its selections will change, as an alternative to receiving it
     * through onMapReady.
     */
    public void setMap(GoogleMap map) {
        mMap = map;
    }

    private void prepareMapTypeViews(View view) {
        standard_image_view = view.findViewById(R.id.standard_image_view);
        hybrid_image_view   = view.findViewById(R.id.hybrid_image_view);
        satelite_image_view = view.findViewById(R.id.satelite_image_view);
        standard_rel_layout = view.findViewById(R.id.standard_relative_layout);
        hybrid_rel_layout = view.findViewById(R.id.hybrid_relative_layout);
        satelite_rel_layout = view.findViewById(R.id.satelite_relative_layout);

        standard_text_view = view.findViewById(R.id.standard_text_view);
        hybrid_text_view = view.findViewById(R.id.hybrid_text_view);
        satelite_text_view = view.findViewById(R.id.satelite_text_view);
    }

    private void prepareMapTypeSelection() {
        // Only the image views take clicks; the surrounding relative layouts are used for the
        // highlight colour alone.
        standard_image_view.setOnClickListener(v -> normalMapTypeSelected());

        hybrid_image_view.setOnClickListener(v -> hybriddMapTypeSelected());

        satelite_image_view.setOnClickListener(v -> satelitedMapTypeSelected());
    }

    /**
     * Updates the highlight, then the map, then saves the choice. commit writes synchronously, so
     * the value is on disk before the next onCreateView reads it.
     */
    private void normalMapTypeSelected() {
        standardViewHighlighted();
        onNormalMap();
        // "normal" is the value the initial-type switch maps back to the standard row.
        mapPrefsEditor.putString("mapType", "normal");
        mapPrefsEditor.commit();
    }

    private void hybriddMapTypeSelected() {
        hybridViewHighlighted();
        onHybridMap();
        mapPrefsEditor.putString("mapType", "hybrid");
        mapPrefsEditor.commit();
    }

    private void satelitedMapTypeSelected() {
        sateliteViewHighlighted();
        onSatelliteMap();
        mapPrefsEditor.putString("mapType", "satelite");
        mapPrefsEditor.commit();
    }

    /**
     * The view is final so that the anonymous listener can pass this fragment's root view on to
     * closeSlideUpMenuMap.
     */
    private void prepareCloseMenuBtn(final View view) {
        ImageButton closeMenuBtn = view.findViewById(R.id.close_menu_btn);
        closeMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSlideUpMenuMap(view);
            }
        });
    }

    private void closeSlideUpMenuMap(View view) {
        // getRootView searches the whole window hierarchy, so these ids resolve to views outside
        // this fragment's own layout.
        RelativeLayout dark_screen = (RelativeLayout) view.getRootView().findViewById(R.id.dark_screen);
        dark_screen.setVisibility(View.GONE);
        RelativeLayout dark_screen1 = (RelativeLayout) view.getRootView().findViewById(R.id.dark_screen1);
        dark_screen1.setVisibility(View.GONE);

        RelativeLayout slideUpLayout = (RelativeLayout) view.getRootView().findViewById(R.id.slide_up_layout);
        RelativeLayout slideUpLayout1 = (RelativeLayout) view.getRootView().findViewById(R.id.slide_up_layout1);

        // One Animation instance is started on both panels. Visibility is set to GONE right after
        // each start.
        Animation hide = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slideUpLayout.startAnimation(hide);
        slideUpLayout.setVisibility(View.GONE);

        slideUpLayout1.startAnimation(hide);
        slideUpLayout1.setVisibility(View.GONE);
    }

    /**
     * Exactly one row gets colorPrimary for both its background and its label, and the other two
     * go back to basic_background and primaryText. The hybrid and satelite variants below follow
     * the same pattern.
     */
    private void standardViewHighlighted() {
        standard_rel_layout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        hybrid_rel_layout.setBackgroundColor(getResources().getColor(R.color.basic_background));
        satelite_rel_layout.setBackgroundColor(getResources().getColor(R.color.basic_background));

        standard_text_view.setTextColor(getResources().getColor(R.color.colorPrimary));
        hybrid_text_view.setTextColor(getResources().getColor(R.color.primaryText));
        satelite_text_view.setTextColor(getResources().getColor(R.color.primaryText));
    }

    private void hybridViewHighlighted() {
        standard_rel_layout.setBackgroundColor(getResources().getColor(R.color.basic_background));
        hybrid_rel_layout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        satelite_rel_layout.setBackgroundColor(getResources().getColor(R.color.basic_background));

        standard_text_view.setTextColor(getResources().getColor(R.color.primaryText));
        hybrid_text_view.setTextColor(getResources().getColor(R.color.colorPrimary));
        satelite_text_view.setTextColor(getResources().getColor(R.color.primaryText));
    }

    private void sateliteViewHighlighted() {
        standard_rel_layout.setBackgroundColor(getResources().getColor(R.color.basic_background));
        hybrid_rel_layout.setBackgroundColor(getResources().getColor(R.color.basic_background));
        satelite_rel_layout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        standard_text_view.setTextColor(getResources().getColor(R.color.primaryText));
        hybrid_text_view.setTextColor(getResources().getColor(R.color.primaryText));
        satelite_text_view.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
    }

    /**
     * Public so that callers outside the menu can switch the type too. It needs mMap to be set
     * already.
     */
    public void onNormalMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public void onSatelliteMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    public void onHybridMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

}
