/*
 * Shows a list of strings in the advancedqueryrow layout: in song mode the row equal to
 * trackplaying is highlighted with its image hidden, otherwise every image is hidden. addItems
 * must come before the list is shown, since getCount and addItem read songs directly.
 */
package com.jalrerix.foobar2000controller.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.R;

import java.util.ArrayList;

public class LibraryBrowserAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> songs;
	private String trackplaying;
	private boolean isSong = false;
	private Context mContext;
	private int itemplaying;
	private boolean songMatches = false;
	private int playingPosition;

	public LibraryBrowserAdapter(Context context, int itemplaying, String trackplaying) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemplaying = itemplaying; 
		this.trackplaying = trackplaying; 
		mContext = context;
	}
	
	public void setTrackPlaying(String track){
		trackplaying = track;
	}

	public void setItemPlayingPosition(int position){
		itemplaying = position;
	}
	
    /**
     * Keeps the caller's list itself, not a copy, so addItem appends to that same list.
     */
    public void addItems(ArrayList<String> data) {
    	songs = data;
        notifyDataSetChanged();
    }
    
    public void addItem(String data) {
    	songs.add(data);
        notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public String getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setIsSong(boolean is_song){
		isSong = is_song;
	}
	
	public boolean getIsSong(){
		return isSong;
	}
	
	public boolean songMatches(){
		return songMatches;
	}
	
	public int getPlayingPosition(){
		return playingPosition;
	}
	
	/**
	 * Equal when both adapters hold the same strings in the same order and share the isSong flag;
	 * the playing track is not compared.
	 */
	public boolean isEqualTo(LibraryBrowserAdapter qA) {
		boolean equals = true;  
		if(qA.getCount() != getCount() || qA.getIsSong() != getIsSong()){
			equals = false;
		}else{
			for(int i=0;i<qA.getCount();i++){
				if(!qA.getItem(i).equals(getItem(i))){
					equals = false;
					break;
				}
				
			}
		}
		
		return equals;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdvancedQueryViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.advancedqueryrow, null);
			
			holder = new AdvancedQueryViewHolder();
			holder.txt = (TextView) convertView.findViewById(R.id.aQtextRow);
			holder.img = (ImageView)convertView.findViewById(R.id.aQimgRow);

			convertView.setTag(holder);
		} else {
			holder = (AdvancedQueryViewHolder) convertView.getTag();
		}

		// Drawing updates songMatches and playingPosition as a side effect, so they reflect the
		// rows rendered so far: songMatches is only ever set true here, and any row drawn outside
		// song mode resets playingPosition to -1.
		holder.txt.setText(songs.get(position));
		if(isSong){
			if(songs.get(position).equals(trackplaying)){
				songMatches = true;
				playingPosition = position;
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.list_now_playing));
    			holder.img.setVisibility(View.GONE);
    			holder.txt.setSelected(true);
			}else{
				// Background and image visibility are set in every branch because a recycled row
				// may still carry the highlight or hidden image of another position.
				convertView.setBackgroundColor(Color.TRANSPARENT);
	    		holder.txt.setSelected(true);
	    		holder.img.setVisibility(View.VISIBLE);
			}
		}else{
			playingPosition = -1;
    		holder.img.setVisibility(View.GONE);
    		holder.txt.setSelected(true);
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	public class AdvancedQueryViewHolder {
		public TextView txt;
		public ImageView img;
	}
}
