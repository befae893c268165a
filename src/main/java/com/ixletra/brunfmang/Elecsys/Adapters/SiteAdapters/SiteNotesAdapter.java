/*
 * Shows a site's notes in a RecyclerView and lets the user select, edit or delete each one. Row
 * creation takes the hosting activity, the token, the site id and the user id from the first note.
 * Click handlers and background tasks then share these fields. A tap toggles the one selected row
 * through the selected field and rebinds rows to show or hide its menu. Delete removes the row at
 * once and starts deleteNote on the server. Edit opens EditNoteActivity, first running getNoteId
 * to find the server id of a note whose id is negative. Both lookups read the site's SiteNotes
 * array and match a note by its Comments text.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.EditNoteActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.NotesListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.nostra13.universalimageloader.utils.IoUtils;

/**
 * Binds NotesListData items to rows and keeps one selected position, which decides which row shows
 * its three-dots menu.
 */
public class SiteNotesAdapter extends RecyclerView.Adapter<SiteNotesAdapter.ViewHolder> {

    /**
     * The list passed to the constructor, kept by reference, so removals here also change the
     * caller's list.
     */
    private final List<NotesListData> notesList;
    private final ApiData apiData;
    private final Boolean isProduction;
    /**
     * Static, so every getNoteId task and adapter instance shares it; it holds the id found by the
     * last lookup until onPostExecute reads it.
     */
    private static int tempNoteId;
    /**
     * Holds the position of the selected row. -999 at start and -1 after clearing both match no
     * position, since positions start at 0.
     */
    public int selected = -999;
    private Context context;
    private String token, site_id, userId;
    private NotesListData data;
    private CardView noNotesDisplayedCardView;
    /**
     * Shared by the network tasks as the open response stream, and closed in their finally blocks.
     */
    private InputStream inputStream;
    private KeyListener originalKeyListener;
    private FloatingActionButton addNewFab;
    private int arraySize;

    public SiteNotesAdapter(List<NotesListData> noteList, ApiData apiData, Boolean isProduction) {
        this.notesList = noteList;
        this.apiData = apiData;
        this.isProduction = isProduction;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.site_notes_or_unit_row, parent, false);
        data = notesList.get(0);
        context = view.getContext();
        noNotesDisplayedCardView = ((Activity) context).findViewById(R.id.noNotesDisplayedCardView);
        addNewFab = ((Activity) context).findViewById(R.id.fabAddNewNote);
        site_id = data.getSiteId();
        token = data.getToken();
        userId = data.getUserId();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final NotesListData note = notesList.get(position);

        holder.itemView.setLongClickable(true);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage("https://portal.example/images/Avatars/default.png", holder.userAvatar);

        holder.userName.setText(note.userName);
        holder.noteDate.setText(note.timeStamp);
        holder.noteContent.setText(note.content);

        // Rows whose unit id contains this fixed id get the primary colour; all others get the
        // unit background.
        if (note.unitId.contains("00000000-0000-0000-0000-000000000000")) {
            holder.parentLayout.setBackgroundResource(R.color.colorPrimary);
        } else {
            holder.parentLayout.setBackgroundResource(R.color.unit_id_background);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping the selected row clears it and rebinds from here to the end. Tapping
                // another row rebinds everything so the old row loses its highlight, e.g. selected
                // 2, tap 5: selected becomes 5, row 2 turns white and row 5 shows its menu.
                if (selected == position) {
                    // un-select if it is already selected
                    holder.itemSection.setBackgroundResource(R.color.white_color);

                    notifyItemRangeChanged(position, notesList.size());
                    selected = -1;
                } else {
                    // selecting the new one
                    selected = position;
                    notifyDataSetChanged();
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                popUpSmallMenu(v, position, note);
                // Returning false leaves the long press unconsumed, so releasing the touch also
                // runs the click listener above.
                return false;
            }
        });

        // The selected row fades its section and menu in from transparent over 1000 ms. Every
        // other row is reset to white with the menu gone, because recycled holders may still carry
        // the selected look.
        if (selected == position) {
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(1000);

            AnimationSet set = new AnimationSet(false);
            set.addAnimation(anim);
            holder.small_menu.setAnimation(set);
            holder.itemSection.setAnimation(set);

            holder.itemSection.setBackgroundResource(R.color.selected_note);
            holder.small_menu.setVisibility(View.VISIBLE);

        } else {
            holder.itemSection.setBackgroundResource(R.color.white_color);
            holder.small_menu.setVisibility(View.GONE);
        }

        holder.small_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpSmallMenu(v, position, note);
            }
        });
    }

    private void popUpSmallMenu(final View view, final int position, final NotesListData note) {
        // Menu items are told apart by their title text, so the titles in site_notes_menu must be
        // exactly "Delete" and "Edit"; any other title does nothing but still returns true.
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.site_notes_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getTitle().toString()) {
                    case "Delete":
                        // Not cancelable, so only the two buttons close the dialog.
                        AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
                        alert.setCancelable(false);
                        alert.setTitle("Confirm Delete Note").setMessage("Are you sure you want to delete this note?").setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The token comes from the first note read in onCreateViewHolder,
                                // not from this note. After deleting, the add button slides back
                                // to its resting offset and the selection is cleared.
                                removeNote(view, position, data.getToken(), note.noteId, note.content, site_id);
                                addNewFab.animate().translationY(0).translationX(0).setInterpolator(new DecelerateInterpolator(2)).start();
                                selected = -1;
                            }
                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                        break;
                    case "Edit":

                        // A negative id means the server id is not known locally, so getNoteId
                        // fetches it by content before opening the editor. Otherwise the editor
                        // opens at once with the same extras.
                        if (note.noteId < 0) {
                            new getNoteId(note.getArraySize(), note.content, position).execute();
                        } else {
                            Intent noteIntent = new Intent(context, EditNoteActivity.class);
                            noteIntent.putExtra("ISPROD", isProduction);
                            noteIntent.putExtra("ARRAYSIZE", note.getArraySize());
                            noteIntent.putExtra("CONTENT", note.content);
                            noteIntent.putExtra("POSITION", position);
                            noteIntent.putExtra("SITEID", site_id);
                            noteIntent.putExtra("NOTEID", note.noteId);
                            noteIntent.putExtra("TOKEN", token);
                            noteIntent.putExtra("USERID", userId);
                            ((Activity) context).startActivityForResult(noteIntent, 1);
                        }
                        break;
                }

                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * The row leaves the list and the view before the server call starts, so the screen does not
     * wait on the network. When the last note goes, the empty-state card is shown.
     */
    private void removeNote(final View view, final int position, String token, final int noteId, final String content, final String site_id) {
        notesList.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows that moved up so their listeners capture their new positions.
        notifyItemRangeChanged(position, notesList.size());
        new deleteNote(position, token, content, site_id, noteId).execute();

        if (notesList.size() == 0) {
            noNotesDisplayedCardView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return notesList.size();
    }

    /**
     * Looks up the row's views once, so binding does not repeat findViewById; small_menu is the
     * three-dots icon.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView userName;
        public TextView noteDate;
        public TextView noteContent;
        public CircleImageView userAvatar;
        public LinearLayout parentLayout;
        public LinearLayout itemSection;
        public ImageView small_menu;

        public ViewHolder(View view) {
            super(view);
            userName = view.findViewById(R.id.userName);
            noteDate = view.findViewById(R.id.noteDate);
            noteContent = view.findViewById(R.id.noteContent);
            userAvatar = view.findViewById(R.id.user_avatar);
            parentLayout = view.findViewById(R.id.parent_layout);
            itemSection = view.findViewById(R.id.item_section);
            small_menu = view.findViewById(R.id.three_dots);
        }
    }

    /**
     * Fetches the site's data and finds the server id of a note by exact content match, then opens
     * the editor with that id. Since the loop never breaks, the last matching note wins when
     * several share the same text.
     */
    private class getNoteId extends AsyncTask<Void, Void, Void> {
        private final int arraySize, position;
        private final String content;
        private boolean found;

        public getNoteId(int arraySize, String content, int position) {
            this.content = content;
            this.arraySize = arraySize;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
            HttpGet httpGet = apiData.getSiteData(isProduction, site_id);
            apiData.setRequestHeaderGet(context, isProduction, httpGet);

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                inputStream = httpResponse.getEntity().getContent();
                // The reader's buffer size is 8 chars; lines are joined with newlines into one
                // JSON string.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                bufferedReader.close();
                String jsonString = stringBuilder.toString();

                JSONObject json = new JSONObject(jsonString);
                JSONArray jsonArray = json.getJSONArray("SiteNotes");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String comments = jsonObject.getString("Comments");

                    if (content.equals(comments)) {
                        // Written to the static field so onPostExecute, on the main thread, can
                        // read it after the loop ends.
                        tempNoteId = jsonObject.getInt("NotesId");
                        found = true;
                    }
                }
                inputStream.close();

            } catch (IOException | JSONException e) {
                // On failure the editor is not opened in onPostExecute.
                found = false;
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(inputStream);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!found) {
                Toast.makeText(context, "Unable to open this note.", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent noteIntent = new Intent(context, EditNoteActivity.class);
            noteIntent.putExtra("ISPROD", isProduction);
            noteIntent.putExtra("ARRAYSIZE", arraySize);
            noteIntent.putExtra("CONTENT", content);
            noteIntent.putExtra("POSITION", position);
            noteIntent.putExtra("SITEID", site_id);
            noteIntent.putExtra("NOTEID", tempNoteId);
            noteIntent.putExtra("TOKEN", token);
            noteIntent.putExtra("USERID", userId);
            ((Activity) context).startActivityForResult(noteIntent, 1);
        }
    }

    /**
     * Posts a delete for a known id. deleteNote's lookup path starts it once it has found that id.
     */
    private class deleteNoteSimple extends AsyncTask<Void, Void, Void> {
        private final int noteId;

        public deleteNoteSimple(String token, int noteId) {
            this.noteId = noteId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httpPost = apiData.deleteNote(isProduction);
            apiData.setRequestHeaderPost(context, isProduction, httpPost);
            try {
                // Sent as a URL-encoded form with the note id, the site id as SystemId and the
                // user id as UserSysId.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
                nameValuePair.add(new BasicNameValuePair("NotesId", String.valueOf(noteId)));
                nameValuePair.add(new BasicNameValuePair("SystemId", site_id));
                nameValuePair.add(new BasicNameValuePair("UserSysId", userId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));

                httpClient.execute(httpPost);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Deletes one note on the server while a progress dialog blocks the screen. It posts a known
     * id directly, or for -99999 first finds the id by content.
     */
    public class deleteNote extends AsyncTask<Void, Void, Void> {
        private final String token;
        private final String content;
        private final String siteId;
        private final int noteId;
        /**
         * Built when the task is constructed, so context must already be set and must be an
         * AppCompatActivity.
         */
        ProgressDialog progressDialog = new ProgressDialog((AppCompatActivity) context, R.style.AppTheme_Dark_Dialog);

        public deleteNote(int position, String token, String content, String site_id, int noteId) {
            this.token = token;
            this.content = content;
            this.siteId = site_id;
            this.noteId = noteId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Deleting a note...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Any id other than -99999 is posted directly. An id of -99999 (a note added here and
            // not reloaded yet) takes the lookup-by-content path below.
            if (noteId != -99999) {
                HttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
                HttpPost httpPost = apiData.deleteNote(isProduction);
                apiData.setRequestHeaderPost(context, isProduction, httpPost);
                try {
                    List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
                    nameValuePair.add(new BasicNameValuePair("NotesId", String.valueOf(noteId)));
                    nameValuePair.add(new BasicNameValuePair("SystemId", siteId));
                    nameValuePair.add(new BasicNameValuePair("UserSysId", userId));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                    httpClient.execute(httpPost);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // look the note up by its content to find its id, then delete it
                HttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
                HttpGet httpGet = apiData.getSiteData(isProduction, site_id);
                apiData.setRequestHeaderGet(context, isProduction, httpGet);

                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    inputStream = httpResponse.getEntity().getContent();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    String jsonString = stringBuilder.toString();

                    JSONObject json = new JSONObject(jsonString);
                    JSONArray jsonArray = json.getJSONArray("SiteNotes");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String comments = jsonObject.getString("Comments");
                        final int noteId = jsonObject.getInt("NotesId");
                        // Unlike getNoteId, this stops at the first note whose text matches.
                        if (content.contentEquals(comments)) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new deleteNoteSimple(token, noteId).execute();
                                }
                            });

                            break;
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeSilently(inputStream);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // In the lookup path this dismisses once the lookup ends, which can be before the
            // follow-up deleteNoteSimple request has finished.
            super.onPostExecute(result);
            progressDialog.dismiss();
        }
    }
}
