package com.jalrerix.foobar2000controller.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.AlbumArt;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.holder.Song;
import com.jalrerix.foobar2000controller.common.widget.SongProgressBar;

/**
 * Shows the current song and the playback controls, and forwards clicks, seeks and ratings to the
 * host activity. The codec view and the rating bar may be absent from the layout, so every use of
 * them is null-checked.
 */
public class NowPlayingFragment extends SherlockFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {	

	// the view that will contain the fragment inflated layout
	protected View mRoot;
	// the layout components
	protected LinearLayout mMore_controls_layout;
	protected RelativeLayout mAlbum_art_loader_layout;
	// the song info and control components
	protected TextView mArtist_view;
	protected TextView mAlbum_view;	
	protected TextView mCodec_view;	
	protected TextView mTrack_view;	
	protected TextView mTrack_length_view;
	protected TextView mElapsed_time_view;
	protected SongProgressBar mProgress_bar;
	protected RatingBar mRating_bar;
	protected ImageView mAlbum_art_view;
	protected ImageButton mPrevious_button;
	protected ImageButton mNext_random_button;
	protected ImageButton mStop_button;
	protected ImageButton mPlay_button;
	protected ImageButton mNext_button;
	protected ImageButton mMore_controls_button;
	protected ImageButton mPlayback_order_button;
	protected LinearLayout mVolume_bar_layout;
	protected SeekBar mVolume_bar;
	protected ImageButton mVolume_button;
	// current song view model
	protected Song mSong;
	// the call back listener object
	protected NowPlayingFragmentListener mListener;
	// number of pixel for screen width
	protected int mScreen_width;
	// screen orientation
	protected int mOrientation;
	// contextual variable
	protected Context mContext;

	// called when the fragment is associated with an activity
	@Override
	public void onAttach(Activity activity) {
		// set the context 
		mContext = activity;
		// attach the fragment  
		super.onAttach(activity);
		// get the screen width 
		mScreen_width = MainActivity.getScreenMetrics(getSherlockActivity())[0];
		// set the callback listener
		try{
			mListener = (NowPlayingFragmentListener) activity;
		}
		catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() +
			" must implement NowPlayingFragmentListener");
		}
	}	

	// called when the fragment is disassociated from an activity
	@Override
	public void onDetach() {
		mListener.onNowPlayingDetached();
		super.onDetach();
	}

	// called to create the fragment's view hierarchy
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		// get the orientation use to display views
		if (mContext != null) {
			// Without a context the orientation keeps its previous value, which starts at 0, so
			// the options menu is not enabled.
			mOrientation = MainActivity.getScreenOrientation(getSherlockActivity());
		}
		// this ensures that onCreateOptionsMenu() will then be called
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// The options menu is offered only in portrait.
			setHasOptionsMenu(true);
		}
		// inflating the fragment layout needed
		View root = inflater.inflate(R.layout.now_playing, container, false);		
		// assign the views to variables
		prepareViews(root);
		// save the root view
		mRoot = root;
		// call when the now playing fragment is attached
		mListener.onNowPlayingAttached();
		// callback
		mListener.onNowPlayingFragmentCreated();		
		// returns the view
		return root;
	}

	// called to fill the options menu.
	// the action bar will show the menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// fills the menu
		inflater.inflate(R.menu.now_playing_fragment, menu);
		inflater.inflate(R.menu.common_menu, menu);
		// call the super implementation
		super.onCreateOptionsMenu(menu, inflater);
	}		

	// called when the fragment's activity needs the fragment's current state
	// it enables to resume from this saved state post-rotation for example
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// put the song into the bundle
		outState.putParcelable("song", mSong);
		// super
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// common onClick event catcher method
	// forwards clicks to the listener
	public void onClick(View v) {
		// define what to do
		switch (v.getId()) {
		// clicks on the volume button are ignored here
		case R.id.volumeButton:
			// Volume button clicks are never forwarded to the listener.
			break;

		default:				
			mListener.onClick(v);
			break;
		}
	}

	/**
	 * mSong is kept so onSaveInstanceState() can store it, and onProgressChanged() keeps its
	 * elapsed time current.
	 */
	public void onSongChanged(Song song) {
		// get the song that has been received
		mSong = song;
		// refresh song info
		setArtist(song.getArtist());
		setAlbum(song.getAlbum());
		setTrack(song.getTrack());
		setCodec(song.getCodec());
		setLength(song.getLength());
		setElapsedTime(song.getElapsed());
		setProgress(song.getElapsed(), song.getLength());
		// set play status
		setPlayStatus(song.getPlayingStatus());
		// set volume
		setVolumeBar(song.getVolumeLevel());
		// set playback order
		setPlayBackOrder(song.getPlayBackOrder());
		// set rating
		setRating(song.getRating());
	}

	// called when the playback progress changes
	public void onProgressChanged(int progress, int length) {
		// set elapsed time
		setElapsedTime(progress / 1000);
		// if this is a real track, refresh progress bar
		if (length > 0) {
			// progress arrives in milliseconds and is shown in whole seconds, e.g. 83500 becomes
			// 83. length is passed unchanged. A length of zero or less leaves the bar untouched,
			// but the elapsed text still updates.
			setProgress(progress / 1000, length);
		}
		// modify local song
		if (mSong != null) {
			// Keeps the stored song in step, so a saved state carries the latest elapsed time.
			mSong.elapsed = progress / 1000;
		}
	}

	public void onPlayStatusChanged(int play_status, String item_playing) {
		// set play status button
		switch (play_status) {
		// Statuses 0 and 1 both show the play icon and 2 shows pause. Any other value leaves the
		// button as it is.
		case 0:
		case 1:
			setPlayStatus(1);
			break;
		case 2:
			setPlayStatus(2);
			break;

		default:
			break;
		}
	}

	public void onPlaybackOrderChanged(int playback_order) {
		// set playback order button
		setPlayBackOrder(playback_order);
	}

	public void onVolumeChanged(int volume) {
		// set volume
		setVolumeBar(volume);		
	}

	/* ------------------------------------------------------
	 * Getters / Setters
	 */
	public void setSong(Song song) {		
		// store the song
		mSong = song;
	}	

	/* ---------------------------------------------------------
	 * Private methods
	 */

	// assign the views to variables
	protected void prepareViews(View root) {			
		// assign each view of the fragment layout
		// to a variable
		mAlbum_art_view = (ImageView)root.findViewById(R.id.albumart);
		mAlbum_view = (TextView)root.findViewById(R.id.album);
		mAlbum_view.setOnClickListener(this);
		mArtist_view = (TextView)root.findViewById(R.id.artist);
		mArtist_view.setOnClickListener(this);
		mTrack_view = (TextView)root.findViewById(R.id.track);
		mTrack_view.setOnClickListener(this);
		mElapsed_time_view = (TextView)root.findViewById(R.id.elapsedTime);
		mElapsed_time_view.setOnClickListener(this);
		mTrack_length_view = (TextView)root.findViewById(R.id.tracklength);
		mTrack_length_view.setOnClickListener(this);
		
		mCodec_view = (TextView)root.findViewById(R.id.codec);
		// if codec exists
		if (mCodec_view != null) {
			mCodec_view.setOnClickListener(this);			
		}

		mNext_random_button = (ImageButton) root.findViewById(R.id.nextRandomButton);
		mNext_random_button.setOnClickListener(this);
		mPlayback_order_button = (ImageButton) root.findViewById(R.id.playbackOrderButton);		
		mPlayback_order_button.setOnClickListener(this);
		
		mRating_bar = (RatingBar)root.findViewById(R.id.ratingBar);
		// if exists
		if (mRating_bar != null) {
			mRating_bar.setOnRatingBarChangeListener(this);			
		}
		mAlbum_art_loader_layout = (RelativeLayout) root.findViewById(R.id.albumArtLoaderLayout);
		mProgress_bar = (SongProgressBar)root.findViewById(R.id.progressBar);
		// While the bar is dragged, the host gets the position and maximum and the elapsed text
		// follows the thumb. The seek itself is reported only on release, through
		// onStopTracking().
		mProgress_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mListener.onStopTracking(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// do nothing
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Excluding changes made in code keeps setProgress() from being echoed back as a
				// drag.
				if (fromUser) {
					mListener.onDrag(progress, seekBar.getMax());									
					// The bar's maximum is the track length, so its progress is in the same unit
					// as the elapsed time text.
					setElapsedTime(progress);
				}
			}
		});
	}

	// set the codec transcoded / on the fly
	private void setCodec(String codec) {
		// Each setter looks its view up again from mRoot when the field is null. Before
		// onCreateView() has run, neither exists and the call does nothing.
		if (mCodec_view == null && mRoot != null) {
			mCodec_view = (TextView) mRoot.findViewById(R.id.codec);
		}
		if (mCodec_view != null) {
			mCodec_view.setText(codec);
		}
	}

	private void setTrack(String track) {
		if (mTrack_view == null && mRoot != null) {
			mTrack_view = (TextView) mRoot.findViewById(R.id.track);
		}
		if (mTrack_view != null) {
			mTrack_view.setText(track);
		}

	}

	private void setAlbum(String album) {
		if (mAlbum_view == null && mRoot != null) {
			mAlbum_view = (TextView) mRoot.findViewById(R.id.album);
		}
		if (mAlbum_view != null) {
			mAlbum_view.setText(album);
		}
	}

	private void setArtist(String artist) {
		if (mArtist_view == null && mRoot != null) {
			mArtist_view = (TextView) mRoot.findViewById(R.id.artist);
		}
		if (mArtist_view != null) {
			mArtist_view.setText(artist);
		}
	}

	private void setLength(int length) {
		if (mTrack_length_view == null && mRoot != null) {
			mTrack_length_view = (TextView) mRoot.findViewById(R.id.tracklength);
		}
		if (mTrack_length_view != null) {
			mTrack_length_view.setText(PlayControl.TransformIntoMinutesAndSeconds(length));
		}
	}

	private void setElapsedTime(int elapsed_time) {			
		if (mElapsed_time_view == null && mRoot != null) {
			mElapsed_time_view = (TextView) mRoot.findViewById(R.id.elapsedTime);
		}
		if (mElapsed_time_view != null) {
			mElapsed_time_view.setText(PlayControl.TransformIntoMinutesAndSeconds(elapsed_time));
		}
	}	

	private void setProgress(int elapsed, int length) {
		// retrieve the progress bar
		if (mProgress_bar == null && mRoot != null) {
			mProgress_bar = (SongProgressBar) mRoot.findViewById(R.id.progressBar);
		}
		// if exists
		if (mProgress_bar != null) {
			// check the length
			int max = mProgress_bar.getMax();
			// The maximum must be set before the progress, otherwise the progress is clamped to
			// the old maximum. For example, with max 100, length 240 and elapsed 150, setting
			// progress first would stop at 100.
			if (length != max) {
				// set the max progress to length
				mProgress_bar.setMax(length);		
			}
			// set the progress to elapsed
			mProgress_bar.setProgress(elapsed);
		}
	}

	private void setPlayStatus(int play_status) {
		// retrieve the play status image view
		if (mPlay_button == null && mRoot != null) {
			mPlay_button = (ImageButton) mRoot.findViewById(R.id.playButton);
		}
		// modify image play button if exists
		if (mPlay_button != null) {
			switch (play_status) {
			case 0:
			case 1:
				mPlay_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_play));
				break;
			case 2:
				mPlay_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_pause));
				break;

			default:
				break;
			}
		}
	}

	private void setVolumeBar(int volume) {
		// retrieve the volume bar
		if (mVolume_bar == null && mRoot != null) {
			mVolume_bar = (SeekBar) mRoot.findViewById(R.id.volumeSeekBar);
		}
		// set the new volume
		if (mVolume_bar != null) {			
			mVolume_bar.setProgress(volume);		
		}
	}

	private void setRating(int rating) {
		if (mRating_bar == null && mRoot != null) {
			mRating_bar = (RatingBar) mRoot.findViewById(R.id.ratingBar);
		}
		// if rating bar exists
		if (mRating_bar != null) {
			//	set rating
			mRating_bar.setRating(rating);
		}
	}

	// set playback order button
	private void setPlayBackOrder(int playback_order) {
		// retrieve playback order button
		if (mPlayback_order_button == null && mRoot != null) {
			mPlayback_order_button = (ImageButton) mRoot.findViewById(R.id.playbackOrderButton);
		}
		// set playback order if exists
		if (mPlayback_order_button != null) {				
			// Values outside 0 to 6 fall back to the order 0 icon.
			int drawable = R.drawable.ic_media_order_default_0;
			// check playback order state
			switch (playback_order) {
			case 0:
				drawable = R.drawable.ic_media_order_default_0;					
				break;

			case 1:
				drawable = R.drawable.ic_media_order_repeat_1;
				break;

			case 2:
				drawable = R.drawable.ic_media_order_repeat_track_2;
				break;

			case 3:
				drawable = R.drawable.ic_media_order_random_3;
				break;

			case 4:
				drawable = R.drawable.ic_media_order_shuffle_tracks_4;
				break;

			case 5:
				drawable = R.drawable.ic_media_order_shuffle_albums_5;
				break;

			case 6:
				drawable = R.drawable.ic_media_order_shuffle_folder_6;
				break;

			default:
				// do nothing
				break;
			}
			mPlayback_order_button.setImageDrawable(getResources().getDrawable(drawable));				
		}			
	}

	public void onAlbumArtChanged(boolean animate) {
		// set visible animation layout palette to true
		// to hide album art image view
		try {
			// A NullPointerException while hiding is only logged.
			hideAlbumArt(animate);			
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}
	}


	private void setAlbumArt(String url) {
		// get the maximum picture size
		int max_size = AlbumArt.getMaxSize(mContext);
		// build the bitmap
		Bitmap album_art_bitmap = null;
		try {
			album_art_bitmap = AlbumArt.readBitmapImage(url, max_size, max_size);
		}
		catch(Exception e) {
			// if any error occurs, reclaim the memory
			// that has been lost
			System.gc();
		}
		// animate the drawing
		Animation in = AnimationUtils.loadAnimation(mContext, R.anim.scale_in);
		in.setAnimationListener(new Animation.AnimationListener(){

			public void onAnimationEnd(Animation animation) {
				// do nothing
			}

			public void onAnimationRepeat(Animation animation) {
				// do nothing
			}

			public void onAnimationStart(Animation animation) {
				mAlbum_art_view.setVisibility(ImageView.VISIBLE);
			}

		});
		mAlbum_art_view.setAnimation(in);
		// save into the bitmap drawable
		mAlbum_art_view.setImageBitmap(album_art_bitmap);
	}

	/**
	 * Resizing happens only in portrait with a non-null bitmap. Ratios from 0.9 to 1.1 count as
	 * square, e.g. 500x480 gives about 1.04. The height available is the artist view's top minus
	 * the album art's top. If it is below the screen width, e.g. 600 against 720, the image fills
	 * its parent; otherwise its width is set to the screen width.
	 */
	public void setAlbumArt(Bitmap album_art_bitmap, boolean animate) {		
		// resize image view dimensions depending on
		// the picture width and height
		// if the image is almost square
		if (album_art_bitmap != null && mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// get the image number of pixels
			int width = album_art_bitmap.getWidth();
			int height = album_art_bitmap.getHeight();			
			// the aspect ratio of the original image
			float aspect_ratio = (float)width / (float)height;			
			// for square pictures
			if (aspect_ratio >= 0.9 && aspect_ratio <= 1.1) {
				// get the y coordinate of the song info text view
				int[] coord = new int[2];
				mArtist_view.getLocationInWindow(coord);
				int song_info_y = coord[1];
				// get the y coordinate of the album art image view
				coord = new int[2];
				mAlbum_art_view.getLocationInWindow(coord);
				int album_art_y = coord[1];				
				// compare the available height with the screen width
				if (song_info_y - album_art_y < mScreen_width) {
					// full size
					mAlbum_art_view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					mAlbum_art_view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
					mAlbum_art_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}			
				else {
					mAlbum_art_view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					mAlbum_art_view.getLayoutParams().width = mScreen_width;
					mAlbum_art_view.setScaleType(ImageView.ScaleType.FIT_START);					
				}
			}
			// not square picture
			else {
				mAlbum_art_view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				mAlbum_art_view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				mAlbum_art_view.setScaleType(ImageView.ScaleType.FIT_CENTER);				
			}
		}		

		// update the image view with the new image
		mAlbum_art_view.setImageBitmap(album_art_bitmap);		
		// check if animation is required
		if (animate) {			
			// animate the drawing
			Animation in = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
			in.setAnimationListener(new Animation.AnimationListener(){

				public void onAnimationEnd(Animation animation) {
					// do nothing
				}
				public void onAnimationRepeat(Animation animation) {
					// do nothing
				}
				public void onAnimationStart(Animation animation) {
					// force the progress bar to not be visible
					setAlbumArtLoaderVisibility(View.INVISIBLE);
					// force the picture to be visible
					mAlbum_art_view.setVisibility(View.VISIBLE);
				}
			});
			mAlbum_art_view.setAnimation(in);
		} else {
			// force to hide
			setAlbumArtLoaderVisibility(View.INVISIBLE);
			mAlbum_art_view.setVisibility(View.VISIBLE);
		}
		
		System.out.println("album art set");
		StackTraceElement[] cause = Thread.currentThread().getStackTrace();
		System.out.println(cause);
	}

	private void hideAlbumArt(boolean animate) {
		// check if animation is required	
		if (animate) {
			// animate the drawing
			Animation out = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
			out.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}

				public void onAnimationRepeat(Animation animation) {}

				// The loader appears only after the fade-out ends. If the image view is null, the
				// animation is never set, so this listener never runs and the loader stays as it
				// is.
				public void onAnimationEnd(Animation animation) {
					// force to hide image view
					if (mAlbum_art_view != null) {
						mAlbum_art_view.setVisibility(View.INVISIBLE);
					}
					// force to show progress bar
					setAlbumArtLoaderVisibility(View.VISIBLE);
				}
			});
			if (mAlbum_art_view != null) {
				mAlbum_art_view.setAnimation(out);
			}
		} else {
			// visible
			setAlbumArtLoaderVisibility(View.VISIBLE);
		}
	}

	private void setAlbumArtLoaderVisibility(int visibility) {
		if (mAlbum_art_loader_layout == null && mRoot != null) {
			mAlbum_art_loader_layout = (RelativeLayout) mRoot.findViewById(R.id.albumArtLoaderLayout);
		}
		if (mAlbum_art_loader_layout != null) {
			mAlbum_art_loader_layout.setVisibility(visibility);
		}
	}

	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Only changes made by the user are reported, so setRating() from onSongChanged() is not
		// sent back. The rating is truncated, e.g. 3.5 becomes 3.
		if (fromUser) {
			// call callback
			mListener.onRatingSelected((int)rating);
		}		
	}	

	/* ----------------- CALLBACK INTERFACES -------------------------------- */

	/* -----------------------------------------------------------------------
	 * Callback interface to report back to the parent activity when interacted
	 * with the current song fragment
	 */
	public interface NowPlayingFragmentListener {

		public void onClick(View v);

		public void onDrag(int progress, int max);

		public void onStopTracking(int progress);

		/**
		 * Called from onCreateView() right after onNowPlayingAttached(), once the views and mRoot
		 * are set.
		 */
		public void onNowPlayingFragmentCreated();

		public void onRatingSelected(int rating);

		public void onNowPlayingAttached();

		public void onNowPlayingDetached();	
	}



}
