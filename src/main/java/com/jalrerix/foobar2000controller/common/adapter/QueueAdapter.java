/*
 * Reuses the playlist adapter to show a queue with the queue_row layout, and sends overflow-icon
 * taps to a QueueAdapterListener instead of MainActivity.
 */
package com.jalrerix.foobar2000controller.common.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.holder.Song;

import java.util.ArrayList;

public class QueueAdapter extends NewPlaylistAdapter {

	/**
	 * The hosting activity must implement QueueAdapterListener; otherwise the cast fails and is
	 * rethrown with a message saying so.
	 */
	@Override
	public void onClick(View view) {
		QueueAdapterListener communicator =  null;
		try {
			communicator = (QueueAdapterListener) mContext;
			communicator.onItemQueueActionsClicked(this, view);
		} catch (ClassCastException e) {
			throw new ClassCastException(mContext.toString() + 
					" must implement QueueAdapterListener");
		}
	}

	/**
	 * Only picks the queue layout; the inflater, context and data are left for the caller to set.
	 */
	public QueueAdapter() {
		this.mRow_layout = R.layout.queue_row;
	}

	/**
	 * Page and page size stay 0, so getView uses the playing index as the row itself: item 3
	 * highlights row 3 when its title matches.
	 */
	public QueueAdapter(ArrayList<Song> data, FragmentActivity context) {
		super();
		mData = data;
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mRow_layout = R.layout.queue_row;
	}


	public interface QueueAdapterListener {
		public void onItemQueueActionsClicked(QueueAdapter adapter, View view);
	}
	
}
