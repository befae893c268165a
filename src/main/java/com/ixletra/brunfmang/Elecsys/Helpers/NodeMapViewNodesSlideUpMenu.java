/*
 * A slide-up fragment that lists one unit's nodes in a recycler sized to 40% of the screen height
 * and passes a node tap to the host map. Before the view is created, the host calls setData,
 * setViews and either setMasterActivity or setMasterFragment. setData must come first in that
 * order because onCreateView builds the adapter from that data. ViewNodeListAdapter receives this
 * fragment. nodeClicked closes the menu and forwards the node and its marker to the activity if
 * set, otherwise to the fragment.
 */
package com.ixletra.brunfmang.Elecsys.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import com.ixletra.brunfmang.Elecsys.Activities.NodesActivities.NodeMapsActivity;
import com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters.ViewNodeListAdapter;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeMapFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeObject;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.UnitObject;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.regex.Pattern;

public class NodeMapViewNodesSlideUpMenu extends Fragment {

    //***Fragment Layout Objects***
    private RelativeLayout slide_up_layout, dark_screen;
    /**
     * Host-owned layouts from setViews. closeSlideUpMenu dereferences them, so they must be set
     * before a close or a node tap.
     */
    private RelativeLayout slideUpLayout, darkScreen;
    private ImageView standard_image_view, hybrid_image_view, satelite_image_view;
    private TextView standard_text_view, hybrid_text_view, satelite_text_view;
    private RecyclerView recyclerView;
    private RelativeLayout standard_rel_layout, hybrid_rel_layout, satelite_rel_layout;

    //***Other Objects***
    private Context context;
    /**
     * Set by setData and passed to the adapter in onCreateView. Both this and nodeList are null if
     * setData was not called first.
     */
    private UnitObject unitObject;
    private List<NodeObject> nodeList;
    private NodeMapsActivity nodeMapsActivity = null;
    private NodeMapFragment nodeMapFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.node_map_view_nodes_slide_up_menu, container, false);

        context = getContext();

        prepareCloseMenuBtn(view);

        //***Initializing Views***
        recyclerView = view.findViewById(R.id.viewNodeRecyclerView);

        // Reads the full display size so the list height scales with the screen.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getMetrics(displaymetrics);

        // Integer math multiplies before dividing. A 2000 px screen gives 800, and a 1999 px
        // screen gives 79960 / 100 = 799.
        int height = displaymetrics.heightPixels * 40 / 100;
        // Changes the inflated LayoutParams in place before the view is attached, so the first
        // layout pass uses this height.
        recyclerView.getLayoutParams().height = height;

        //***Preparing Slide Up Screen***
        prepareRecyclerSlideUp();

        return view;
    }

    public void setData(UnitObject uo, List<NodeObject> list) {

        unitObject = uo;
        nodeList = list;

    }

    public void setViews(RelativeLayout darkScreen, RelativeLayout slideUpLayout) {

        this.darkScreen = darkScreen;
        this.slideUpLayout = slideUpLayout;

    }

    public void setMasterActivity(NodeMapsActivity nodeMapsAcitvity) {
        nodeMapsActivity = nodeMapsAcitvity;
    }

    public void setMasterFragment(NodeMapFragment nodeMapFragment) {
        this.nodeMapFragment = nodeMapFragment;
    }

    /**
     * Closes first and then forwards. The activity wins when both hosts are set. null is fine
     * because closeSlideUpMenu ignores its argument.
     */
    public void nodeClicked(NodeObject nodeObject, final Marker marker) {

        closeSlideUpMenu(null);
        if (nodeMapsActivity != null) {
            nodeMapsActivity.nodeClicked(nodeObject, marker);
        } else if(nodeMapFragment != null) {
            nodeMapFragment.nodeClicked(nodeObject, marker);
        }

    }

    private void prepareRecyclerSlideUp() {

        ViewNodeListAdapter viewNodeListAdapter = new ViewNodeListAdapter(unitObject, nodeList, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(viewNodeListAdapter);
        recyclerView.setHasFixedSize(true);

    }

    private void prepareCloseMenuBtn(final View view) {

        ImageButton imageButton = view.findViewById(R.id.close_view_nodes_menu_btn);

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
     * The view argument is not read. The overlay hides at once, while the panel plays bottom_down
     * and becomes GONE.
     */
    private void closeSlideUpMenu(View view) {

        darkScreen.setVisibility(View.GONE);
        Animation slideDown = AnimationUtils.loadAnimation(context,R.anim.bottom_down);
        slideUpLayout.startAnimation(slideDown);
        slideUpLayout.setVisibility(View.GONE);

    }

    /**
     * Splits on whitespace, parses the first token unless it is all letters (then 0), and negates
     * for a second token of exactly "S" or "W". For example, "8.2 W" gives -8.2, while a lowercase
     * "w" is left positive.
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
