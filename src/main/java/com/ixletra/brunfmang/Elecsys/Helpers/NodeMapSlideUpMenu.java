/*
 * A slide-up fragment for choosing the map type and listing units and nodes; it can also move the
 * map camera to a chosen location. Before onCreateView, the host supplies data through setLists,
 * setViews and setMap. onCreateView then wires the close button and the three type tiles, restores
 * the highlighted tile from the "mapPrefs" SharedPreferences, and builds a recycler with
 * NodeListAdapter, which receives this fragment. A tile tap highlights that tile, switches mMap to
 * the matching type and commits the choice under "mapType". setMapLocation parses coordinate
 * strings, animates the camera and closes the menu.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters.NodeListAdapter;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeObject;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.UnitObject;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.regex.Pattern;

public class NodeMapSlideUpMenu extends Fragment implements OnMapReadyCallback {

    //***Fragment Layout Objects***
    private RelativeLayout slideUpLayout, darkScreen;
    private ImageView standard_image_view, hybrid_image_view, satelite_image_view;
    private TextView standard_text_view, hybrid_text_view, satelite_text_view;
    private RecyclerView recyclerView;
    private RelativeLayout standard_rel_layout, hybrid_rel_layout, satelite_rel_layout;

    //***Other Objects***
    private Context context;
    /**
     * Set by setMap or onMapReady. The tile handlers and setMapLocation dereference it, so it must
     * be set before they run.
     */
    private GoogleMap mMap;
    private List<NodeObject> nodeList;
    private List<UnitObject> unitList;
    /**
     * Created in prepareIntialMaptype during onCreateView and reused by every tile handler.
     */
    private SharedPreferences.Editor mapPrefsEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.node_map_slide_up_menu, container, false);

        context = getContext();

        prepareCloseMenuBtn(view);

        prepareMapTypeViews(view);

        // Listeners are attached before the views exist only as fields, so prepareMapTypeViews
        // must run first.
        prepareMapTypeSelection();

        // Must follow prepareMapTypeViews, because the highlight methods recolor those views. It
        // only recolors tiles and leaves the map's type as it is.
        prepareIntialMaptype();

        //***Initializing Views***
        recyclerView = view.findViewById(R.id.nodeRecyclerView);

        //***Preparing Slide Up Screen***
        prepareRecyclerSlideUp();

        return view;
    }

    /**
     * Must be called before onCreateView, since prepareRecyclerSlideUp hands these lists to the
     * adapter. They are stored by reference.
     */
    public void setLists(List<UnitObject> unitList, List<NodeObject> nodeList) {

        this.unitList = unitList;
        this.nodeList = nodeList;

    }

    public void setViews(RelativeLayout darkScreen, RelativeLayout slideUpLayout) {

        this.darkScreen = darkScreen;
        this.slideUpLayout = slideUpLayout;

    }

    public void setMap(GoogleMap mMap) {

        this.mMap = mMap;

    }

    /**
     * The adapter receives this fragment, so it can call this fragment's public methods.
     */
    private void prepareRecyclerSlideUp() {

        NodeListAdapter nodeListAdapter = new NodeListAdapter(unitList, nodeList, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(nodeListAdapter);
        recyclerView.setHasFixedSize(true);

    }

    /**
     * An empty or missing value, or "normal", highlights the standard tile. An unrecognized stored
     * value highlights no tile and leaves the layout's default colors.
     */
    private void prepareIntialMaptype() {

        SharedPreferences mapPrefsTemp = context.getSharedPreferences("mapPrefs", Context.MODE_PRIVATE);

        mapPrefsEditor = mapPrefsTemp.edit();

        String mapType = mapPrefsTemp.getString("mapType", "");

        if (mapType.isEmpty()) {
            standardViewHighlighted();
        } else {
            switch (mapType) {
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
     * Looks up the site_map SupportMapFragment in the activity's fragment manager and registers
     * for the async callback, which then replaces mMap.
     */
    private void prepareMapFragmentView() {
        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.site_map);
        mapFragment.getMapAsync(this);
    }

    private void prepareMapTypeViews(View view) {

        standard_image_view = view.findViewById(R.id.standard_image_view);
        hybrid_image_view = view.findViewById(R.id.hybrid_image_view);
        satelite_image_view = view.findViewById(R.id.satelite_image_view);

        standard_rel_layout = view.findViewById(R.id.standard_relative_layout);
        hybrid_rel_layout = view.findViewById(R.id.hybrid_relative_layout);
        satelite_rel_layout = view.findViewById(R.id.satelite_relative_layout);

        standard_text_view = view.findViewById(R.id.standard_text_view);
        hybrid_text_view = view.findViewById(R.id.hybrid_text_view);
        satelite_text_view = view.findViewById(R.id.satelite_text_view);

    }

    private void prepareMapTypeSelection() {

        standard_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                normalMapTypeSelected();
            }
        });

        hybrid_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hybriddMapTypeSelected();
            }
        });

        satelite_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                satelitedMapTypeSelected();
            }
        });

    }

    /**
     * Each handler highlights the tile, applies the type to mMap and persists it with commit. The
     * stored strings must match the cases read in prepareIntialMaptype.
     */
    private void normalMapTypeSelected() {
        standardViewHighlighted();
        onNormalMap();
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

    private void prepareCloseMenuBtn(final View view) {

        ImageButton imageButton = view.findViewById(R.id.close_menu_btn);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSlideUpMenuMap(view);
            }
        });

    }

    /**
     * The view argument is not read, which is why setMapLocation and other callers can pass null.
     */
    private void closeSlideUpMenuMap(View view) {

        darkScreen.setVisibility(View.GONE);
        Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slideUpLayout.startAnimation(slideDown);
        slideUpLayout.setVisibility(View.GONE);

    }

    /**
     * Each highlight method gives the chosen tile colorPrimary background and text and resets the
     * other two, so at most one tile looks selected.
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

    /**
     * Replaces any map set earlier through setMap.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
    }

    public void onNormalMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public void onSatelliteMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    public void onHybridMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    /**
     * Each string is parsed with getDoubleFromString, for example "40.7 N" and "74.0 W" give
     * LatLng(40.7, -74.0). The camera then animates there at zoom 11.
     */
    public void setMapLocation(String latitude, String longitude) {

        LatLng location = new LatLng(getDoubleFromString(latitude), getDoubleFromString(longitude));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(location)
                .zoom((float) 11.0)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The menu closes right after the camera animation starts, so the map is visible while it
        // moves.
        closeSlideUpMenuMap(null);

    }

    /**
     * Splits on whitespace, parses the first token unless it is all letters (then 0), and negates
     * for a second token of "S" or "W". For example, "12.5 S" gives -12.5 and "N 5" gives 0. Three
     * or more tokens skip the sign check.
     */
    private double getDoubleFromString(String coordinate) {

        String split = "\\s+";

        String[] parsed = coordinate.split(split);

        double newCoordinate = 0;

        if (!Pattern.matches("[a-zA-Z]+", parsed[0])) {
            newCoordinate = Double.parseDouble(parsed[0]);
        }

        if (parsed.length == 2) {
            if (parsed[1].equals("S") || parsed[1].equals("W")) {
                newCoordinate *= -1;
            }
        }

        return newCoordinate;

    }

}
