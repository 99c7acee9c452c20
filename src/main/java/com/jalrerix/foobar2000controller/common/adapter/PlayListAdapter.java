/*
 * Shows a plain list of songs in a ListView, with no playing highlight and with each row's
 * overflow icon hidden. Songs are supplied through the list constructor, setData, addItem or
 * addItems, each of which redraws the list. getView fills new or recycled rows through a
 * ViewHolder cached in each row's tag.
 */
package com.jalrerix.foobar2000controller.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.holder.Song;

import java.util.ArrayList;

public class PlayListAdapter extends BaseAdapter {


	/**
	 * Package-visible; the list constructor and setData keep the caller's list, not a copy.
	 */
	ArrayList<Song> mData = new ArrayList<Song>();
	private LayoutInflater mInflater;


	/**
	 * Only context and data are used; row_layout, from and to are ignored and rows always use
	 * R.layout.row.
	 */
	public PlayListAdapter(Context context, int row_layout, ArrayList<Song> data, String[] from,
			int[] to) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;

	}

	/**
	 * The page strings are ignored; the adapter starts with an empty list to be filled later.
	 */
	public PlayListAdapter(Context context, String current_page,
			String last_page) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	/**
	 * Appends the song as given, with no null filtering, and redraws.
	 */
	public void addItem(final Song song) {
		mData.add(song);
		notifyDataSetChanged();
	}

	public void addItems(final ArrayList<Song> tracks) {
		for (Song track : tracks)
			mData.add(track);
		notifyDataSetChanged();
	}

	/**
	 * Returns rating filled stars followed by 5-rating empty ones, e.g. 2 gives two filled and
	 * three empty.
	 */
	private String ratingToStars(int rating) {
		String out = "";
		String star = "\u2605";
		String emptystar = "\u2606";
		for (int i = 0; i < rating; i++)
			out = out + star;

		if (rating < 5) {
			for (int i = 0; i < (5 - rating); i++)
				out = out + emptystar;

		}
		return out;
	}

	public int getCount() {
		return mData.size();
	}

	public Song getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row, null);
			holder = new ViewHolder();
			holder.track = (TextView) convertView.findViewById(R.id.itemtrack);
			holder.artist = (TextView) convertView.findViewById(R.id.itemartist);
			holder.length = (TextView) convertView.findViewById(R.id.itemlength);
			holder.album = (TextView) convertView.findViewById(R.id.itemalbum);
			holder.rating = (TextView) convertView.findViewById(R.id.itemrating);
			holder.overflow_pl = (ImageView) convertView.findViewById(R.id.overflow_pl);
			// Hidden once at inflation; recycled rows stay hidden since nothing here shows the
			// icon again.
			holder.overflow_pl.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every call rewrites all texts so a recycled row never shows the previous song.
		holder.track.setText(mData.get(position).title);
		holder.artist.setText(mData.get(position).artist);
		holder.length.setText(mData.get(position).getFormattedLength());
		holder.rating.setText(ratingToStars(mData.get(position).rating));
		holder.album.setText(mData.get(position).album);

		convertView.destroyDrawingCache();
		holder.track.setSelected(true);
		holder.artist.setSelected(true);
		holder.album.setSelected(true);
		return convertView;
	}

	public class ViewHolder {
		public TextView track;
		public TextView artist;
		public TextView length;
		public TextView album;
		public TextView rating;
		public ImageView overflow_pl;
	}

	/**
	 * Page 0 and page 1 both add no offset; with page 2 and 10 per page, position 3 gives 3 + 10 =
	 * 13.
	 */
	public static int getPositionInPlaylist(final int items_per_page,
			final int active_page, final int position_in_list) {
		Integer c = (active_page == 0) ? 0 : 1;
		final int out = position_in_list + (active_page - c)
				* (items_per_page);
		return out;
	}

	public void setData(final ArrayList<Song> tracks) {
		mData = tracks;
		notifyDataSetChanged();
	}

	public ArrayList<Song> getData() {
		return mData;
	}


}
