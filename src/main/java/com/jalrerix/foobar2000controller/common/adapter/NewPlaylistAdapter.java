/*
 * Feeds one page of a playlist's songs into a ListView and highlights the row that is playing.
 * Callers fill the shared song list through the constructors, setData, addItem or addItems, and
 * each of these calls notifyDataSetChanged so the list redraws through getView. Playing state is
 * kept as an index into the whole playlist, plus the current page number counted from 1 and the
 * page size; getView and setPlayingItem subtract (page-1)*pageSize to find the row on this page.
 * Taps on a row's overflow icon are passed to the hosting activity, with the row's list position
 * stored as the icon's tag.
 */
package com.jalrerix.foobar2000controller.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.holder.Song;

import java.util.ArrayList;

/**
 * Acts as the click listener for every row's overflow icon, so one instance serves all rows.
 */
public class NewPlaylistAdapter extends BaseAdapter implements OnClickListener{

	private Drawable mBackground;
	/**
	 * Package-visible so QueueAdapter can replace it; setData and the list constructors keep the
	 * caller's list itself, not a copy, so outside changes show up on the next redraw.
	 */
	ArrayList<Song> mData = new ArrayList<Song>();
	protected LayoutInflater mInflater;

	/**
	 * Layout inflated for new rows; a subclass may swap it before the first getView, as
	 * QueueAdapter does with queue_row.
	 */
	protected int mRow_layout = R.layout.row;

	protected FragmentActivity mContext;
	private int mCurrent_position;
	/**
	 * Index of the playing song in the whole playlist, not in mData; with 25 items per page, item
	 * 30 is row 5 of page 2.
	 */
	private int mCurrent_item_playing;
	/**
	 * Page number that getView and setPlayingItem count from 1 when they subtract (page-1) pages
	 * of items.
	 */
	private int mCurrent_page;
	private int mItems_per_page;

	private String mTrack_playing;

	public final static String TRACK = "track";
	public final static String RATING = "rating";

	private int mNumber_of_pages;
	private int mPosition_in_playlist;
	private String mPlaylist_name;
	/**
	 * Captured on the first getView call and handed to the listener on overflow taps; it stays
	 * null until a row has been drawn.
	 */
	private ListView mParent = null;

	/**
	 * Leaves the inflater and context unset, so they must be assigned before getView or onClick
	 * runs, as QueueAdapter's data constructor does.
	 */
	public NewPlaylistAdapter() {

	}
	

	/**
	 * Only context and data are used; row_layout, from and to are ignored, so rows keep the
	 * default layout.
	 */
	public NewPlaylistAdapter(Context context, int row_layout, ArrayList<Song> data, String[] from,
			int[] to) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;

	}

	/**
	 * Starts with the default empty song list; rows come later from setData, addItem or addItems.
	 */
	public NewPlaylistAdapter(FragmentActivity context, int itemNumberPlaying,
			String track, int activePage, int items_per_page) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCurrent_item_playing = itemNumberPlaying;
		mTrack_playing = track;
		mCurrent_page = activePage;
		mItems_per_page = items_per_page;
		mContext = context;
		mPosition_in_playlist = mCurrent_item_playing;
	}

	public NewPlaylistAdapter(FragmentActivity context, ArrayList<Song> data,
			int active_item, String trackPlaying, int pageActive, int itemsPerPage) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		try {
			mCurrent_item_playing = active_item;
		} catch (NumberFormatException e) {
			mCurrent_item_playing = 0;
		}
		mTrack_playing = trackPlaying;
		mCurrent_page = pageActive;
		mItems_per_page = itemsPerPage;

		mContext = context;
		this.mData = data;
		mPosition_in_playlist = mCurrent_item_playing;
	}

	/**
	 * A null song is skipped, but the list is still told to redraw.
	 */
	public void addItem(final Song item) {
		if (item != null)
			mData.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Null entries are skipped; the list itself must not be null, since the for-each loop
	 * dereferences it.
	 */
	public void addItems(final ArrayList<Song> items) {
		for (Song item : items)
			if (item != null)
				mData.add(item);
		notifyDataSetChanged();
	}

	public void setData(ArrayList<Song> data) {
		mData = data; 
		notifyDataSetChanged();
	}

	/**
	 * Returns rating filled stars followed by 5-rating empty ones, e.g. 3 gives three filled and
	 * two empty; a rating above 5 gives that many filled stars and no empty ones.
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

	/**
	 * Updates one field of the song at list position position: what 0 sets the title, 1 the
	 * artist, 2 the album and 11 the rating; any other code changes nothing but still redraws.
	 */
	public void setInfo(int position, int what, Object info) {
		Song row = mData.get(position);
		switch (what) {
		case 0:
			row.title = (String) info;
			break;

		case 1:
			row.artist = (String) info;
			break;

		case 2:
			row.album = (String) info;
			break;
		case 11:
			// The rating may arrive as an Integer or as text, which Song.convertRatingToInt turns
			// into a number.
			if (info instanceof Integer)
				row.rating = (Integer) info;
			else
				row.rating = Song.convertRatingToInt((String) info);
			break;

		}
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Maps a whole-playlist index to this page's row and copies that row's title, because getView
	 * highlights only when both match. The song must be on the current page: with page 2 and 25
	 * per page, index 30 reads row 5, but index 10 gives row -15, which mData.get rejects.
	 */
	public void setPlayingItem(int positionInPlaylist) {
		mCurrent_item_playing = positionInPlaylist;
		int position_in_array = mCurrent_item_playing -(mCurrent_page-1)*mItems_per_page;
		mTrack_playing = mData.get(position_in_array).title;
		mPosition_in_playlist = mCurrent_item_playing;
		notifyDataSetChanged();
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


	public ArrayList<Song> getData() {
		return mData;
	}

	/**
	 * Reuses a recycled row and its cached ViewHolder when one is given, otherwise inflates
	 * mRow_layout and builds the holder once. Every call resets the texts, colours and background,
	 * because a recycled row may still show the previous song or its highlight.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (mParent==null)
			this.mParent = (ListView) parent;

		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mRow_layout, null);
			if (mBackground == null)
				mBackground = convertView.getBackground();
			
			holder = new ViewHolder();
			holder.track = (TextView) convertView.findViewById(R.id.itemtrack);
			holder.artist = (TextView) convertView.findViewById(R.id.itemartist);
			holder.length = (TextView) convertView.findViewById(R.id.itemlength);
			holder.album = (TextView) convertView.findViewById(R.id.itemalbum);
			holder.rating = (TextView) convertView.findViewById(R.id.itemrating);
			holder.overflow_pl = (ImageView) convertView.findViewById(R.id.overflow_pl);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A non-empty queue value is shown before the title, separated by a space.
		if (mData.get(position).queue != null
				&& !mData.get(position).queue.equals("")) {
			holder.track.setText( mData.get(position).queue  +" "+ mData.get(position).title);
		} else {
			holder.track.setText(mData.get(position).title);
		}
		holder.artist.setText(mData.get(position).artist);
		holder.album.setText(mData.get(position).album);
		holder.length.setText(mData.get(position).getFormattedLength());
		holder.rating.setText(ratingToStars(mData.get(position).rating));

		// Row of the playing song on this page: item 30 on page 2 with 25 per page gives row 5.
		int positionItem = mCurrent_item_playing
				- ((mCurrent_page - 1) * mItems_per_page);

		// Both tests must pass, so a row at the right index but with a different title stays
		// unhighlighted.
		if (position == positionItem && mData.get(position).title.equals(mTrack_playing)) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.list_now_playing));
			convertView.getBackground();
			holder.artist.setTextColor(Color.WHITE);
			holder.length.setTextColor(Color.WHITE);
			holder.album.setTextColor(Color.WHITE);
			holder.rating.setTextColor(Color.WHITE);
			holder.track.setSelected(true);	
			holder.artist.setSelected(true);
			holder.album.setSelected(true);
		} 
		else {
			// Non-playing rows get a transparent background and gray text, undoing any highlight
			// left on a recycled row.
			convertView.setBackgroundColor(Color.TRANSPARENT);
			convertView.destroyDrawingCache();
			convertView.getBackground();
			holder.artist.setTextColor(Color.GRAY);
			holder.length.setTextColor(Color.GRAY);
			holder.album.setTextColor(Color.GRAY);
			holder.rating.setTextColor(Color.GRAY);
			holder.track.setSelected(true);
			holder.artist.setSelected(true);
			holder.album.setSelected(true);
		}
	
		// The tag carries the row's list position so the click handler can tell which song's icon
		// was tapped.
		holder.overflow_pl.setTag(position);
		holder.overflow_pl.setOnClickListener(this);
		return convertView;
	}

	/**
	 * Holds a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public TextView track;
		public TextView artist;
		public TextView length;
		public TextView album;
		public TextView rating;
		public ImageView overflow_pl;
	}


	@Override
	public void onClick(View view) {
		NewPlaylistAdapterListener communicator =  null;
		try {
			communicator = (MainActivity) mContext;
			communicator.onMoreInfoClicked(this, view, mParent);
		} catch (ClassCastException e) {
			throw new ClassCastException(mContext.toString() + 
					" must implement NewPlaylistAdapterListener");
		}



	}

	/**
	 * Converts a list position to a whole-playlist index; page 0 and page 1 both add no offset.
	 * With page 3 and 20 per page, position 4 gives 4 + 2*20 = 44.
	 */
	public static int getPositionInPlaylist(final int items_per_page,
			final int active_page, final int position_in_list) {
		Integer c = (active_page == 0) ? 0 : 1;
		final int out = position_in_list
		  		+ ((active_page - c)*items_per_page);
		return out;
	}

	public int getItemPlaying() {
		return mCurrent_item_playing;
	}


	public int getPage() {
		return mCurrent_page;
	}

	public String getTrackplaying() {
		return mTrack_playing;
	}

	/**
	 * Implemented by the hosting activity to receive overflow-icon taps.
	 */
	public interface NewPlaylistAdapterListener {
		public void onMoreInfoClicked(NewPlaylistAdapter adapter, View view, ListView listview);
	}


	public String getPlaylistName() {
		return mPlaylist_name;
	}

	public void setPlaylistName(String playlistName) {
		this.mPlaylist_name = playlistName;
	}

	public int getCurrentPosition() {
		return mCurrent_position;
	}

	public void setCurrentPosition(int currentPosition) {
		this.mCurrent_position = currentPosition;
	}

	public int getCurrentItemPlaying() {
		return mCurrent_item_playing;
	}

	/**
	 * Unlike setPlayingItem, this neither updates the playing title nor redraws.
	 */
	public void setCurrentItemPlaying(int currentItemPlaying) {
		this.mCurrent_item_playing = currentItemPlaying;
	}

	public int getCurrentPage() {
		return mCurrent_page;
	}

	/**
	 * Changing the page or the page size resets mPosition_in_playlist to the playing index;
	 * neither setter redraws, so rows update on the next refresh or data change.
	 */
	public void setCurrentPage(int mCurrent_page) {
		this.mCurrent_page = mCurrent_page;
		mPosition_in_playlist = mCurrent_item_playing;
	}

	public int getItemsPerPage() {
		return mItems_per_page;
	}

	public void setItemsPerPage(int mItems_per_page) {
		this.mItems_per_page = mItems_per_page;
		mPosition_in_playlist = mCurrent_item_playing;

	}

	public String getTrackPlaying() {
		return mTrack_playing;
	}

	public void setTrackPlaying(String mTrack_playing) {
		this.mTrack_playing = mTrack_playing;
	}

	public int getNumberOfPages() {
		return mNumber_of_pages;
	}

	public void setNumberOfPages(int number_of_pages) {
		this.mNumber_of_pages = number_of_pages;
	}

	public int getPositionInPlaylist() {
		return this.mPosition_in_playlist;
	}

	/**
	 * With pages counted from 1, page 2 with 25 per page turns row 5 into playlist index 30.
	 */
	public int getPositionInPlaylist(int position) {
		return (((mCurrent_page-1)*mItems_per_page)+(position));
	}

	/**
	 * Reverse of getPositionInPlaylist(int); a result outside 0..getCount()-1 means the index lies
	 * on another page.
	 */
	public int getPositionFromPositionInPlaylist(int position_in_playlist) {
		return position_in_playlist - ((mCurrent_page-1)*mItems_per_page);
	}

	public ListView getParent() {
		return this.mParent;
	}

}
