/*
 * Shows and edits one node's settings as a fixed list where each position reads its own nodeList
 * entry: 0 dimmer, 1 name, 2 location, 3 serial number and status, 4 id and RSSI, 5 link and
 * contact dates. The view type equals the position, so onCreateViewHolder picks a layout per
 * position and onBindViewHolder casts the holder by that same number. Edits are written straight
 * into the row's NodeObject, which stays reachable through the public nodeList. The name row
 * drives a shared overlay found in the parent's root view, and the location row asks the GPS
 * provider for one fix while the supplied ProgressDialog is shown.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeObject;
import com.ixletra.brunfmang.watchdogpc.R;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Pattern;

public class NodeEditListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Held by reference, so the intensity, name and location edits made by rows change the
     * caller's objects; each position reads the entry at the same index, so entry 0 supplies the
     * dimmer values, entry 1 the name, and so on.
     */
    public List<NodeObject> nodeList;
    /**
     * Taken from the most recently inflated row view; dialogs, drawable lookups and system
     * services below all go through it, so it is set only after onCreateViewHolder has run at
     * least once.
     */
    private Context context;
    /**
     * Fetched only when the name row (type 1) is created; the name overlay uses it to show the
     * keyboard.
     */
    private InputMethodManager imm;
    /**
     * Kept in fields so the listener can unregister itself after the first fix, and the settings
     * dialog's Cancel button can unregister it too.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Supplied by the caller and reconfigured as a non-cancellable spinner each time a location
     * fix is requested.
     */
    private final ProgressDialog progressDialog;

    // layout items
    private RelativeLayout screen;
    /**
     * Overlay views come from the root view rather than a row, so every name edit shares them.
     */
    private RelativeLayout insertNumberSection;
    private ImageButton doneBtn, closeBtn;
    private EditText textViewArea;

    /**
     * Only the list and the progress dialog are kept.
     */
    public NodeEditListAdapter(List<NodeObject> nodeList, ApiData apiData, ProgressDialog progressDialog) {
        this.nodeList = nodeList;
        this.progressDialog = progressDialog;
    }

    /**
     * Returning the position makes each row its own view type, so RecyclerView never gives one
     * position a holder created for another, and the casts by position in onBindViewHolder line up
     * with the holders built for that type.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The overlay views are looked up again on every holder creation, so these ids must exist
        // somewhere in the hosting screen's view tree.
        screen = parent.getRootView().findViewById(R.id.screen_node_edit_black);
        insertNumberSection = parent.getRootView().findViewById(R.id.insert_number_section);
        doneBtn = parent.getRootView().findViewById(R.id.doneBtn);
        closeBtn = parent.getRootView().findViewById(R.id.closeBtn);
        textViewArea = parent.getRootView().findViewById(R.id.text_view_area);
        // Positions 3 to 5 share one two-field layout and differ only in the labels and values set
        // while binding; any other type reaches the final return null.
        switch (viewType) {
            case 0:
                View dimView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.node_edit_row_dimmer, parent, false);
                context = dimView.getContext();
                return new DimmerViewHolder(dimView);
            case 1:
                View nameView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.node_edit_row_name, parent, false);
                context = nameView.getContext();
                // Only the name row needs the keyboard service, so it is fetched here and nowhere
                // else.
                imm=(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                return new NameViewHolder(nameView);
            case 2:
                View locationView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.node_edit_row_location, parent, false);
                context = locationView.getContext();
                return new LocationViewHolder(locationView);
            case 3:
            case 4:
            case 5:
                View dataView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.node_edit_row_data, parent, false);
                context = dataView.getContext();
                return new DataViewHolder(dataView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The entry at the same index as the row; the switch below uses the position, not the
        // entry's contents, to decide what to show.
        final NodeObject row = nodeList.get(position);

        switch (position) {
            case 0: // dimmer info
                final DimmerViewHolder dimmerHolder = (DimmerViewHolder) holder;
                // The icon name is built as map_node_ plus the color, or plain map_node without
                // one, then resolved to a drawable id; for example color "red" gives
                // "map_node_red".
                dimmerHolder.node_icon.setBackgroundResource(getIntResourceByName(getPinIconString(row.color, false, false)));
                dimmerHolder.node_icon.setVisibility(View.VISIBLE);
                dimmerHolder.dimPercent.setText(row.intensity+"");
                dimmerHolder.seekBarDimmer.setProgress(row.intensity);
                // Each move writes the value into the row's intensity at once, so there is no
                // separate save step in this adapter; the label shows the same number.
                dimmerHolder.seekBarDimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    int progressChangedValue = 0;
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        progressChangedValue = progress;
                        row.intensity = progress; // alters node list value
                        dimmerHolder.dimPercent.setText(Integer.toString(progressChangedValue));
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                break;
            case 1: // name info
                final NameViewHolder nameHolder = (NameViewHolder) holder;
                nameHolder.nodeNameText.setText(row.nodeName);
                // Not focusable, so a tap reaches the click listener instead of editing in place;
                // the actual editing happens in the shared overlay field.
                nameHolder.nodeNameText.setFocusable(false);
                nameHolder.nodeNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // name edit section
                        screen.setVisibility(View.VISIBLE);
                        insertNumberSection.setVisibility(View.VISIBLE);
                        textViewArea.setVisibility(View.VISIBLE);
                        doneBtn.setVisibility(View.VISIBLE);
                        // The overlay field starts with the current name fully selected, so typing
                        // replaces it.
                        textViewArea.setSingleLine();
                        textViewArea.setInputType(65601);
                        textViewArea.setText(nameHolder.nodeNameText.getText());
                        textViewArea.selectAll();
                        textViewArea.requestFocus();
                        imm.showSoftInput(textViewArea, InputMethodManager.SHOW_IMPLICIT);
                        // The keyboard's Done action and doneBtn both copy the text to the label
                        // and to row.nodeName, while closeBtn only hides the overlay and leaves
                        // the name unchanged; all three listeners are replaced on each open, so
                        // they always refer to this row.
                        textViewArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    // name edit section
                                    hideSoftKeyBoard(v);
                                    screen.setVisibility(View.GONE);
                                    insertNumberSection.setVisibility(View.GONE);
                                    nameHolder.nodeNameText.setText(textViewArea.getText());
                                    row.nodeName = textViewArea.getText().toString();

                                    return true;
                                }
                                // Other editor actions are not consumed and get their default
                                // handling.
                                return false;
                            }
                        });
                        doneBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // name edit section
                                hideSoftKeyBoard(view);
                                screen.setVisibility(View.GONE);
                                insertNumberSection.setVisibility(View.GONE);
                                nameHolder.nodeNameText.setText(textViewArea.getText());
                                row.nodeName = textViewArea.getText().toString();
                            }
                        });
                        closeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // name edit section
                                hideSoftKeyBoard(view);
                                screen.setVisibility(View.GONE);
                                insertNumberSection.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                // The backdrop is made clickable just above, so a touch on it takes the dismiss
                // branch and hides the overlay without saving; returning false leaves the touch
                // unconsumed.
                screen.setClickable(true);
                screen.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (screen.isClickable()) {
                            // name edit section
                            screen.setVisibility(View.GONE);
                            insertNumberSection.setVisibility(View.GONE);
                            hideSoftKeyBoard(v);
                            return false;
                        }
                        return true;
                    }
                });
                break;
            case 2: // location info
                final LocationViewHolder locationHolder = (LocationViewHolder) holder;
                // Longitude goes in the first field and latitude in the second, matching
                // setLocationTexts.
                locationHolder.dataPoint1Label.setText("Longitude");
                locationHolder.dataPoint2Label.setText("Latitude");
                // The raw strings are shown first, then replaced by the hemisphere form parsed
                // back from them.
                locationHolder.dataPoint1Text.setText(row.lng);
                locationHolder.dataPoint2Text.setText(row.lat);
                setLocationTexts(locationHolder, getDoubleFromString(row.lat),  getDoubleFromString(row.lng));
                locationHolder.setLocationLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Asks before starting GPS; OK calls getLocation, which updates both the
                        // row and these fields once a fix arrives.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        dialogBuilder.setTitle("Set Location");
                        dialogBuilder.setMessage("Do you wish to get your current location?");
                        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getLocation(locationHolder, row);
                                dialog.dismiss();
                            }
                        });
                        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog b = dialogBuilder.create();
                        b.show();
                    }
                });
                break;
            case 3: // serial number info
                DataViewHolder snHolder = (DataViewHolder) holder;
                snHolder.dataPoint1Label.setText("Serial Number");
                snHolder.dataPoint1Text.setText(row.serialNumber);
                snHolder.dataPoint2Label.setText("Node Status");
                // Status 7, 8, 9 and 10 map to the labels below; any other value shows Unknown.
                switch (row.nodeStatus) {
                    case 7:
                        snHolder.dataPoint2Text.setText("Linked");
                        break;
                    case 9:
                        snHolder.dataPoint2Text.setText("Unlinked");
                        break;
                    case 8:
                        snHolder.dataPoint2Text.setText("Linking");
                        break;
                    case 10:
                        snHolder.dataPoint2Text.setText("Unlinking");
                        break;
                    default:
                        snHolder.dataPoint2Text.setText("Unknown");
                }
                break;
            case 4: // node id and data strength info
                DataViewHolder idHolder = (DataViewHolder) holder;
                idHolder.dataPoint1Label.setText("Node Id");
                idHolder.dataPoint1Text.setText(row.id+"");
                idHolder.dataPoint2Label.setText("RSSI");
                idHolder.dataPoint2Text.setText(row.rssi+"");
                break;
            case 5: // date linked and last contact info
                DataViewHolder dataHolder = (DataViewHolder) holder;
                dataHolder.dataPoint1Label.setText("Date Linked");
                // The literal text "null" is treated like a real null and shows the placeholder.
                if (row.dateLinked == null || row.dateLinked.equalsIgnoreCase("null")) {
                    dataHolder.dataPoint1Text.setText("-/-/-");
                } else {
                    // On API 26 and up the value is parsed as an ISO local date-time such as
                    // yyyy-MM-ddTHH:mm:ss and shown as MM/dd/yyyy; a parse failure shows the
                    // placeholder instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            LocalDateTime date = LocalDateTime.parse(row.dateLinked);
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
                            dataHolder.dataPoint1Text.setText(date.format(formatter));
                        } catch (Exception e) {
                            dataHolder.dataPoint1Text.setText("-/-/-");
                        }
                    } else {
                        // Older versions slice fixed character ranges: characters 5 to 6 as month,
                        // 8 to 9 as day and 0 to 3 as year, so the text must begin yyyy-MM-dd and
                        // have at least ten characters.
                        String date = row.dateLinked.substring(5,7) + "/" + row.dateLinked.substring(8,10) + "/" + row.dateLinked.substring(0, 4);
                        dataHolder.dataPoint1Text.setText(date);
                    }
                }
                dataHolder.dataPoint2Label.setText("Last Contact");
                if (row.dateLastContact == null || row.dateLastContact.equalsIgnoreCase("null")) {
                    dataHolder.dataPoint2Text.setText("-/-/-");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        LocalDateTime date = LocalDateTime.parse(row.dateLastContact);
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
                        dataHolder.dataPoint2Text.setText(date.format(formatter));
                    } catch (Exception e) {
                        dataHolder.dataPoint2Text.setText("-/-/-");
                    }
                } else {
                    // Same fixed-position slicing as for the linked date.
                    String date = row.dateLastContact.substring(5,7) + "/" + row.dateLastContact.substring(8,10) + "/" + row.dateLastContact.substring(0, 4);
                    dataHolder.dataPoint2Text.setText(date);
                }
                break;
        }
    }

    /**
     * Shows magnitudes with a hemisphere letter: latitude -33.5 becomes "33.5 S" and longitude
     * 151.2 becomes "151.2 E"; zero counts as N or E. getDoubleFromString turns these strings back
     * into signed numbers.
     */
    private void setLocationTexts(LocationViewHolder holder, double lat, double lng) {
        String lat_str;
        String lng_str;
        if (lat >= 0) {
            lat_str = String.valueOf(lat) + " N";
        } else {
            lat_str = String.valueOf(lat * -1) + " S";
        }
        if (lng >= 0) {
            lng_str = String.valueOf(lng) + " E";
        } else {
            lng_str = String.valueOf(lng * -1) + " W";
        }
        holder.dataPoint1Text.setText(lng_str);
        holder.dataPoint2Text.setText(lat_str);
    }

    @Override
    public int getItemCount() {return nodeList.size();}

    public class DimmerViewHolder extends RecyclerView.ViewHolder {
        public ImageView node_icon;
        public TextView dimPercent;
        public SeekBar seekBarDimmer;
        public DimmerViewHolder(View view) {
            super (view);
            node_icon = view.findViewById(R.id.node_dim_edit_icon);
            dimPercent = view.findViewById(R.id.dimPercent);
            seekBarDimmer = view.findViewById(R.id.seekBarDimmer);
        }
    }

    public class NameViewHolder extends RecyclerView.ViewHolder {
        public EditText nodeNameText;
        public NameViewHolder(View view) {
            super (view);
            nodeNameText = view.findViewById(R.id.nodeNameText);
        }
    }

    public class DataViewHolder extends RecyclerView.ViewHolder {
        public TextView dataPoint1Label, dataPoint2Label, dataPoint1Text, dataPoint2Text;
        public DataViewHolder(View view) {
            super(view);
            dataPoint1Label = view.findViewById(R.id.dataPoint1Label);
            dataPoint1Text = view.findViewById(R.id.dataPoint1Text);
            dataPoint2Label = view.findViewById(R.id.dataPoint2Label);
            dataPoint2Text = view.findViewById(R.id.dataPoint2Text);
        }
    }

    /**
     * Like DataViewHolder plus the tappable setLocationLabel that opens the location prompt.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public TextView dataPoint1Text, dataPoint2Text, setLocationLabel, dataPoint1Label, dataPoint2Label;
        public LocationViewHolder(View view) {
            super(view);
            dataPoint1Label = view.findViewById(R.id.dataPoint1Label);
            dataPoint1Text = view.findViewById(R.id.dataPoint1Text);
            dataPoint2Label = view.findViewById(R.id.dataPoint2Label);
            dataPoint2Text = view.findViewById(R.id.dataPoint2Text);
            setLocationLabel = view.findViewById(R.id.setLocationLabel);
        }
    }

    /**
     * Shows a blocking spinner and registers for GPS updates; the first fix unregisters the
     * listener, stores latitude and longitude as strings on the row, refreshes the fields in
     * hemisphere form and closes the spinner.
     */
    private void getLocation(final LocationViewHolder locationHolder, final NodeObject row) {
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Getting Location...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Unregistering first stops later fixes from overwriting the row or dismissing the
                // dialog again.
                locationManager.removeUpdates(locationListener);
                row.lat = location.getLatitude()+"";
                row.lng = location.getLongitude()+"";
                setLocationTexts(locationHolder, location.getLatitude(), location.getLongitude());
                progressDialog.dismiss();
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            @Override
            public void onProviderEnabled(String provider) {
            }
            @Override
            public void onProviderDisabled(String provider) {
                // The spinner stays up here; the settings dialog either sends the user to the
                // system location screen or cancels the request.
                locationSettingsDialog();
            }
        };
        progressDialog.show();
        // Minimum interval of 500 ms and minimum distance of 0 m between updates.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
    }

    /**
     * Not cancellable, so the user must pick a button: Settings opens the system location screen
     * but leaves the update request and spinner in place, while Cancel removes the listener and
     * closes the spinner.
     */
    private void locationSettingsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Location Settings")
                .setMessage("Location is disabled. Please turn on your location in Settings.")
                .setPositiveButton("Settings",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(myIntent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        locationManager.removeUpdates(locationListener);
                        progressDialog.dismiss();
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    //region helpers
    private int getIntResourceByName(String aString) {
        // Lowercases the name and looks it up as a drawable in this app's package; getIdentifier
        // gives 0 when no such drawable exists.
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(aString.toLowerCase(), "drawable", packageName);
    }

    /**
     * Builds map_unit or map_node, appends an underscore and the color when one is given, and
     * _hglt when selected; in this class it is called only with unit and selected false.
     */
    private String getPinIconString(String color, Boolean unit, Boolean selected) {
        String iconString;
        if (unit) {
            if (color != null) {iconString = "map_unit_" + color + (selected ? "_hglt" : "");
            } else {iconString = "map_unit" + (selected ? "_hglt" : "");}
        } else {
            if (color != null) {iconString = "map_node_" + color + (selected ? "_hglt" : "");
            } else {iconString = "map_node" + (selected ? "_hglt" : "");}
        }
        return iconString;
    }

    /**
     * Hides the keyboard from the window of whichever view is passed; a null view does nothing.
     */
    private void hideSoftKeyBoard(View view) {
        if (view != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reverses setLocationTexts: the first whitespace-separated token is the number, and it is
     * negated when a second token is exactly S or W, so "33.5 S" gives -33.5 and "-33.5" alone
     * also gives -33.5.
     */
    private double getDoubleFromString(String input) {
        double output = 0;
        String[] numStrings = input.split("\\s+");
        // A letters-only token skips parsing, and other unparsable text is caught, so both leave
        // the result at 0.
        if (!Pattern.matches("[a-zA-Z]+", numStrings[0])) {
            try {
                output = Double.parseDouble(numStrings[0]);
            } catch (Exception e) {
            }
        }
        if (numStrings.length == 2 && (numStrings[1].equals("S") || numStrings[1].equals("W"))) {
            output = output * -1;
        }
        // Snaps values under 0.0001 in size to 0, which also turns -0.0 into 0 so it shows as N or
        // E.
        if (Math.abs(output) < .0001) {
            output = 0;
        }
        return output;
    }
    //endregion
}
