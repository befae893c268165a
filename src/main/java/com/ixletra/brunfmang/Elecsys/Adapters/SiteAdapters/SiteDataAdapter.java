/*
 * Lists a site's channels in a RecyclerView, one row per ChannelsListData, and opens
 * ChannelActivity with the details of the tapped channel. Each bind hides rows whose site_group
 * contains "Hide" or whose name is empty, and colours a row as alerted when its status lacks "Ok".
 * It shows a section title from site_group unless the group contains "Empty". Rows whose positions
 * the caller put in the shared rowsChanged list fade in, and that list is cleared when the last
 * position is bound.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.ChannelActivities.ChannelActivity;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.ChannelsListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class SiteDataAdapter extends RecyclerView.Adapter<SiteDataAdapter.ViewHolder> {
	private final List<ChannelsListData> channelsList;
	/**
	 * Set from the inflated view in onCreateViewHolder; it is used both to load the fade animation
	 * and to start ChannelActivity.
	 */
	private Context context;
	private final Boolean isProduction;
	/**
	 * Positions to animate. The caller owns this list and it is cleared here, so the caller
	 * refills it before each refresh it wants animated.
	 */
	private final List<Integer> rowsChanged;

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView channelName, channelValue, siteGroupTitle;
		public ImageView moreInfo;
		public LinearLayout channelRow, wholeRow, siteGroupSection;

		public ViewHolder(View view) {
			super(view);
			channelName = view.findViewById(R.id.channel_name);
			channelValue = view.findViewById(R.id.channel_value);
			channelRow = view.findViewById(R.id.channel_row);
			siteGroupSection = view.findViewById(R.id.site_group_section);
			siteGroupTitle = view.findViewById(R.id.site_group_title);
			moreInfo = view.findViewById(R.id.more_info);
			wholeRow = view.findViewById(R.id.whole_row);
			// The channel row and the info icon share one click handler.
			channelRow.setOnClickListener(this);
			moreInfo.setOnClickListener(this);
		}

		@Override
		public void onClick(final View v) {
			// NO_POSITION means the holder no longer maps to an item, so there is nothing to open.
			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			// The view stays unclickable until its window regains focus on the user's return, so a
			// second quick tap cannot start a second activity. The focus loss on leaving is
			// ignored, and the listener removes itself after turning clicks back on.
			v.setClickable(false);
			v.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
				@Override
				public void onWindowFocusChanged(boolean hasFocus) {
					if (!hasFocus) return;
					v.setClickable(true);
					v.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
				}
			});

			// passing to ChannelActivity info about the channel clicked
			final Intent intent = new Intent(context, ChannelActivity.class);
			// Every extra is read from the same list item at getAdapterPosition.
			intent.putExtra("ISPROD", isProduction);
			intent.putExtra("CHANNELNAME", channelsList.get(getAdapterPosition()).channelName);
			intent.putExtra("UPDATED", channelsList.get(getAdapterPosition()).lastUpdated);
			intent.putExtra("ISALARMED", channelsList.get(getAdapterPosition()).channelStatus);
			intent.putExtra("CHANNELNUM", channelsList.get(getAdapterPosition()).channel_num);
			intent.putExtra("SITEID", channelsList.get(getAdapterPosition()).getSiteId());
			intent.putExtra("SITENAME", channelsList.get(getAdapterPosition()).getSiteName());
			intent.putExtra("TOKEN", channelsList.get(getAdapterPosition()).getToken());
			intent.putExtra("UNITS", channelsList.get(getAdapterPosition()).units);
			intent.putExtra("HASGRAPH", channelsList.get(getAdapterPosition()).hasGraph);

			context.startActivity(intent);
		}
	}

	public SiteDataAdapter(List<ChannelsListData> channelsList, Boolean isProduction, List<Integer> rowsChanged) {
		this.channelsList = channelsList;
		this.isProduction = isProduction;
		this.rowsChanged = rowsChanged;
	}

	@Override
	public SiteDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.site_data_list_row, parent, false);
		context = v.getContext();

		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		ChannelsListData data = channelsList.get(position);

		// fade in anim
		final Animation fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim);

		// rowsChanged holds Integer positions, so contains boxes the position and compares by
		// value.
		if (rowsChanged.contains(position)) {
			holder.channelName.startAnimation(fadeAnimation);
			holder.channelValue.startAnimation(fadeAnimation);
			holder.moreInfo.startAnimation(fadeAnimation);
		}

		holder.channelName.setText(data.channelName);
		holder.channelValue.setText(data.channelValue);

		// A row is shown only when its trimmed site_group does not contain "Hide" and the name
		// just set does not equal the empty string; otherwise the whole row is hidden but keeps
		// its position.
		if (!data.site_group.toString().trim().contains("Hide") && !holder.channelName.getText().equals("")) {
			holder.wholeRow.setVisibility(View.VISIBLE);

			// if the statuses returned from api call is not ok, set bg color to alert color
			if (!data.channelStatus.contains("Ok")) {
				holder.channelName.setBackgroundResource(R.color.alertColor);
				holder.channelValue.setBackgroundResource(R.color.alertColor);
				holder.moreInfo.setBackgroundResource(R.color.alertColor);
				holder.moreInfo.setColorFilter(Color.WHITE);
				holder.channelName.setTextColor(Color.WHITE);
				holder.channelValue.setTextColor(Color.WHITE);
			} else {
				holder.channelName.setBackgroundColor(Color.WHITE);
				holder.channelValue.setBackgroundColor(Color.WHITE);
				holder.moreInfo.setBackgroundColor(Color.WHITE);
				holder.moreInfo.setColorFilter(Color.GRAY);
				holder.channelName.setTextColor(Color.BLACK);
				holder.channelValue.setTextColor(Color.BLACK);
			}

			// The trimmed group name becomes the section title above this row, so each row shows
			// its own group's title unless the group contains "Empty".
			if (!data.site_group.toString().trim().contains("Hide") &&
					!data.site_group.toString().trim().contains("Empty")) {
				// adding section title per row if site_group exists
				holder.siteGroupTitle.setText(data.site_group.toString().trim());
				holder.siteGroupSection.setVisibility(View.VISIBLE);
			} else {
				holder.siteGroupSection.setVisibility(View.GONE);
			}
		} else {
			holder.wholeRow.setVisibility(View.GONE);
		}

		// Clearing the list on the last position limits the fade to one pass; rows bound
		// afterwards, for example while scrolling back, do not fade until the caller adds
		// positions again.
		if (position == channelsList.size() - 1) rowsChanged.clear();
	}

	@Override
	public int getItemCount() {
		return channelsList.size();
	}

}
