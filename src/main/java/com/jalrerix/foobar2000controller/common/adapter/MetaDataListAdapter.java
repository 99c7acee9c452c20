/*
 * Lists metadata entries in sections, inserting a header row before the first entry and wherever
 * an entry's group differs from the previous one. findAllSeparatorsPositions records header
 * positions in the combined list, and getOffset maps a combined position back to an mData index by
 * counting headers at or before it. getView formats each value by its id and titles each header
 * from its group. The data list is shared with the caller; after entries are removed, refresh
 * rebuilds the header positions.
 */
package com.jalrerix.foobar2000controller.common.adapter;

import android.content.Context;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.holder.MetaDataHolder;

import java.util.ArrayList;

public class MetaDataListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<MetaDataHolder> mData = new ArrayList<MetaDataHolder>();
	private ArrayList<Integer> mSeparatorsList = new ArrayList<Integer>();
	private Context context;
	private int mPosition_in_playlist;
	private int mPosition_in_page;
	public static final int ARTIST = 0;
	public static final int TITLE = 1;

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	public class ViewHolder {
		public TextView tag;
		public TextView value;
		public View divider;
	}

	public MetaDataListAdapter(Context context, int textViewResourceId, ArrayList<MetaDataHolder> m_title) {
		this.context = context;
		this.mData = m_title;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findAllSeparatorsPositions();
	}

	@Override
	public int getCount() {
		return mData.size() + mSeparatorsList.size();
	}

	@Override
	public MetaDataHolder getItem(int position) {
		return mData.get(position - getOffset(position));
	}

	@Override
	public long getItemId(int position) {
		return mData.get(position - getOffset(position)).id;
	}

	@Override
	public int getItemViewType(int position) {
		return isNewGroup(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		int type = getItemViewType(position);
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			switch (type) {
			case TYPE_ITEM:
				view = mInflater.inflate(R.layout.metadata_row, null);
				holder.tag = (TextView) view.findViewById(R.id.tag);
				holder.value = (TextView) view.findViewById(R.id.value);
				holder.divider = view.findViewById(R.id.divider);
				break;
			case TYPE_SEPARATOR:
				view = new TextView(context,null);
				((TextView) view).setTextAppearance(context, R.style.listSeparatorTextViewStyle);
				view.setBackgroundResource(R.drawable.list_section_divider_holo_dark);
				holder.tag = (TextView) view;
				// The empty listener makes the header clickable, so a tap on it is taken by the
				// header and does nothing.
				holder.tag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
				// 16 dp converted to pixels, rounded to nearest: at density 2.0, 16*2.0+0.5 =
				// 32.5, cast to 32 px.
				int padding_in_dp = 16;
				final float scale = context.getResources().getDisplayMetrics().density;
				int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
				int padding_left = holder.tag.getPaddingLeft();
				int padding_bottom = holder.tag.getPaddingBottom();
				holder.tag.setPadding(padding_left, padding_in_px, 0, padding_bottom);
				break;
			}
			view.setTag(holder);
		} else {
			// A recycled view is kept only when this row and the one above have the same type;
			// otherwise a fresh view of this row's type is built. At position 0, position - 1 is
			// no header position, so it counts as an item.
			if (getItemViewType(position) == getItemViewType(position - 1)) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				switch (type) {
				case TYPE_ITEM:
					view = mInflater.inflate(R.layout.metadata_row, null);
					holder.tag = (TextView) view.findViewById(R.id.tag);
					holder.value = (TextView) view.findViewById(R.id.value);
					holder.divider = view.findViewById(R.id.divider);
					break;
				case TYPE_SEPARATOR:
					view = new TextView(context,null);
					((TextView) view).setTextAppearance(context, R.style.listSeparatorTextViewStyle);
					view.setBackgroundResource(R.drawable.list_section_divider_holo_dark);
					holder.tag = (TextView) view;
					holder.tag.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
					int padding_in_dp = 16;
					final float scale = context.getResources().getDisplayMetrics().density;
					int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
					int padding_left = holder.tag.getPaddingLeft();
					int padding_bottom = holder.tag.getPaddingBottom();
					holder.tag.setPadding(padding_left, padding_in_px, 0, padding_bottom);
					break;
				}
				view.setTag(holder);
			}
		}

		switch (type) {
		case TYPE_ITEM:
			String value = mData.get(position - getOffset(position)).value;
			String name = mData.get(position - getOffset(position)).name;
			// Ids are string resource ids. Samplerate gets " Hz" unless it already ends in hz in
			// any case, bitrate gets " kbps" unless it ends in bps, play count gets the localized
			// times word, and a filesize other than "?" becomes an SI size.
			switch (mData.get(position - getOffset(position)).id) {
			case R.string._md___samplerate:
				if (!value.toLowerCase().endsWith("hz")) {
					value += " " + "Hz";
				}
				break;
			case R.string._md___bitrate:
				if (!value.endsWith("bps")) {
					value += " " + "kbps";
				}
				break;
			case R.string._md_rating:
				value = ratingToStars(value);
				break;
			case R.string._md_play_count:
				value += " " + context.getResources().getString(R.string.times);
				break;
			case R.string._md_filesize:
				if (!value.equals("?"))
					value = humanReadableByteCount(Long.parseLong(value), true);
				break;
			}

			holder.tag.setText(name);
			// This runs after formatting, so a "?" filesize shows "-", while a "?" rating is
			// already five empty stars and a "?" play count already carries its suffix, so neither
			// becomes "-".
			if (value.equals("?") || value.equals("N/A")) {
				value = "-";
				holder.value.setText(value);
			} else {
				holder.value.setText(value);
			}
			holder.value.setSelected(true);
			holder.value.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
			// The divider is hidden before a header and on the last row; for the last row the next
			// position is no header, so only the final clause hides it.
			if ((position != this.getCount() && getItemViewType(position + 1) == TYPE_SEPARATOR) || position == this.getCount() - 1) {
				holder.divider.setVisibility(View.INVISIBLE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			break;
		case TYPE_SEPARATOR:
			String tag = "";
			int group;
			// For a header, position - (offset - 1) is the first entry of its group: with groups
			// A,A,B,B,B,C the headers sit at 0, 3 and 7, and header 3 has offset 2, giving
			// mData[2]. Position 0 is handled apart because getOffset returns 0 there.
			if (position != 0) {
				group = mData.get(position - (getOffset(position) - 1)).group;
			} else {
				group = mData.get(position).group;
			}
			switch (group) {
			case R.array.song_info:
				tag = context.getResources().getString(R.string.song_info);
				break;
			case R.array.technical_info:
				tag = context.getResources().getString(R.string.technical_info);
				break;
			case R.array.playback_info:
				tag = context.getResources().getString(R.string.playback_info);
				break;
			case R.array.location_info:
				tag = context.getResources().getString(R.string.location_info);
				break;
			}
			holder.tag.setText(tag);
			break;
		}
		return view;
	}

	public String getInfo(int tag) {
		for (MetaDataHolder mD : mData) {
			if (mD.id == tag) {
				return mD.value;
			}
		}
		return "";
	}

	/**
	 * Changes only the first entry with this id and redraws; an unknown id changes nothing.
	 */
	public void setValue(int tag, String value) {
		for (MetaDataHolder mD : mData) {
			if (mD.id == tag) {
				mD.value = value;
				notifyDataSetChanged();
				break;
			}
		}
	}

	public int getPositionInPlaylist() {
		return mPosition_in_playlist;
	}

	public void setPositionInPlaylist(int position_in_playlist) {
		this.mPosition_in_playlist = position_in_playlist;
	}

	public int getPositionInPage() {
		return mPosition_in_page;
	}

	public void setPositionInPage(int position_in_page) {
		this.mPosition_in_page = position_in_page;
	}

	public void refresh() {
		mSeparatorsList.clear();
		findAllSeparatorsPositions();
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first entry with this id and neither rebuilds headers nor notifies, so
	 * refresh must follow for header positions to match the shorter list.
	 */
	public void disableMetadata(int id) {
		for (int i = 0; i < mData.size(); i++) {
			MetaDataHolder holder = mData.get(i);
			if (holder.id == id) {
				mData.remove(i);
				break;
			}
		}
	}

	/**
	 * exp is the largest power of the unit not above the value: with si, 1,500,000 bytes gives exp
	 * 2, prefix M and "1.5 MB"; without si, 2048 gives "2.0 KiB".
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Each header pushes later entries down one row, so offset counts headers added so far: groups
	 * A,A,B,B,B,C give headers at 0, 2+1 = 3 and 5+2 = 7, nine rows in all. It only appends, so
	 * refresh clears the list first.
	 */
	private void findAllSeparatorsPositions() {
		int offset = 0;
		for (int i = 0; i < mData.size(); i++) {
			if (i == 0) {
				mSeparatorsList.add(i);
				offset++;
			} else if (mData.get(i).group != mData.get(i - 1).group) {
				mSeparatorsList.add(i + offset);
				offset++;
			}
		}
	}

	private boolean isNewGroup(int position) {
		return mSeparatorsList.contains(position);
	}

	/**
	 * Counts headers at or before the position, stopping at the first one beyond it: with headers
	 * 0, 3, 7, position 4 gives 2 and so mData[2], and position 8 gives 3 and mData[5].
	 */
	private int getOffset(int position) {
		int offset = 0;
		if (position != 0) {
			for (int separator_position : mSeparatorsList) {
				if (position < separator_position) {
					break;
				}
				offset++;
			}
		}
		return offset;
	}

	/**
	 * Accepts a comma as decimal mark, floors the number and pads with empty stars up to five:
	 * "3,7" gives three filled and two empty stars. A value above 5 gives that many filled stars
	 * and no empty ones.
	 */
	private String ratingToStars(String value) {
		String out = "";
		String star = "\u2605";
		String emptystar = "\u2606";
		if (!value.equals("?")) {
			Float fValue = Float.parseFloat(value.replace(',', '.'));
			Integer iValue = (int) FloatMath.floor(fValue);
			for (int i = 0; i < iValue; i++) {
				out += star;
			}
			if (iValue < 5)
				for (int i = 0; i < 5 - iValue; i++) {
					out += emptystar;
				}
			return out;
		} else {
			return "\u2606\u2606\u2606\u2606\u2606";
		}
	}

	public ArrayList<MetaDataHolder> getData() {
		return mData;
	}
}
