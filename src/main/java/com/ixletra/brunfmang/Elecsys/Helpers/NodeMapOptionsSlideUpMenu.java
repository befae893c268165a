/*
 * A slide-up options fragment with two choices, link mode and view nodes, that it forwards to its
 * host. The host registers itself through setParentActivity or setParentFragment. It also passes
 * its own dark-screen and slide-up layouts through setViews, because closing the menu hides those
 * layouts, not views from this fragment's layout. Each choice is forwarded to the activity if one
 * was set, otherwise to the fragment, and the menu then closes. setViews must run before any
 * button is tapped.
 */
package com.ixletra.brunfmang.Elecsys.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ixletra.brunfmang.Elecsys.Activities.NodesActivities.NodeMapsActivity;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeMapFragment;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.regex.Pattern;

public class NodeMapOptionsSlideUpMenu extends Fragment {

    //***Other Objects***
    private Context context;
    /**
     * When neither parent is set, the two options only close the menu.
     */
    private NodeMapsActivity parentActivity = null;
    private NodeMapFragment parentFragment = null;
    private RelativeLayout darkScreen;
    private RelativeLayout slideUpLayout;
    private RelativeLayout  dark_screen1, slide_up_layout1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.node_map_options_slide_up_menu, container, false);

        context = getContext();

        prepareCloseMenuBtn(view);

        prepareChartSelection(view);

        return view;
    }

    /**
     * Both layouts belong to the host. They must be set before closeSlideUpMenu runs, which
     * dereferences them.
     */
    public void setViews(RelativeLayout darkScreen, RelativeLayout slideUpLayout) {

        this.darkScreen = darkScreen;
        this.slideUpLayout = slideUpLayout;

    }

    public void setParentActivity(NodeMapsActivity nodeMapsActivity) {
        parentActivity = nodeMapsActivity;
    }

    public void setParentFragment(NodeMapFragment nodeMapFragment) {
        parentFragment = nodeMapFragment;
    }

    private void prepareCloseMenuBtn(final View view) {

        ImageButton imageButton = view.findViewById(R.id.close_menu_btn);

        //***Setting ink color to transparent***
        imageButton.setColorFilter(Color.argb(0, 0, 0, 0));

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSlideUpMenu(view);
            }
        });

    }

    /**
     * The view argument is not read. The dark overlay disappears at once, while the panel plays
     * the bottom_down animation and is marked GONE.
     */
    private void closeSlideUpMenu(View view) {

        darkScreen.setVisibility(View.GONE);
        Animation slideDown = AnimationUtils.loadAnimation(context,R.anim.bottom_down);
        slideUpLayout.startAnimation(slideDown);
        slideUpLayout.setVisibility(View.GONE);

    }

    private void prepareChartSelection(final View view) {

        RelativeLayout linkNodeLayout = view.findViewById(R.id.link_option_layout);

        linkNodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The activity takes precedence when both parents were set.
                if (parentActivity != null) {
                    parentActivity.enterLinkMode();
                } else if (parentFragment != null) {
                    parentFragment.enterLinkMode();
                }

                closeSlideUpMenu(view);

            }
        });

        RelativeLayout viewNodesLayout = view.findViewById(R.id.view_nodes_layout);

        viewNodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (parentActivity != null) {
                    parentActivity.viewNodes();
                } else if (parentFragment != null) {
                    parentFragment.viewNodes();
                }

                closeSlideUpMenu(view);
            }
        });

    }


    /**
     * Splits on whitespace, parses the first token as a number unless it is all letters (then 0),
     * and negates for a second token of "S" or "W". For example, "33.9 S" gives -33.9, "N 12"
     * gives 0, and "12.5 S X" stays 12.5 because the sign check needs exactly two tokens. Leading
     * whitespace yields an empty first token, which Double.parseDouble rejects.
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
