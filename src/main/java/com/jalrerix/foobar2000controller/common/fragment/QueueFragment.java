/*
 * Shows the play queue as a list whose rows can be dragged to new places, and passes queue events
 * to the hosting activity, which must implement QueueFragmentListener. The listener is taken in
 * onAttach and is then used when the view is built, on a drop, on item action clicks and on
 * detach, so it must be set before onCreateView runs. A drop moves the song inside the adapter's
 * list and sends the new order on. onQueueChanged swaps in a fresh adapter without losing the
 * scroll spot.
 */
package com.jalrerix.foobar2000controller.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.adapter.QueueAdapter;
import com.jalrerix.foobar2000controller.common.holder.Song;
import com.jalrerix.foobar2000controller.common.widget.TouchInterceptor;

import java.util.ArrayList;

public class QueueFragment extends BaseListFragment implements AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener, QueueAdapter.QueueAdapterListener {
       
  public static interface QueueFragmentListener {
    public void onItemQueueActionsClicked(QueueAdapter queue_adapter, View list_item, ListView queue_listview);
    public void onQueueItemsReordered(ArrayList<Song> songs, ListView listview);
    public void onQueueAttached();
    public void onQueueDetached();
    public void onQueueFragmentCreated();
  }
 
  private QueueFragmentListener mListener;
  private TouchInterceptor mListView;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    
    try {
      // A host that does not implement the interface fails here when it attaches, rather than
      // later when a callback is made.
      mListener = (QueueFragmentListener)activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() +
        " must implement PlaylistFragmentListener");
    }

  }
  
  @Override
  public void onDetach(){
    // The listener is told before the base detach runs, while the reference is still set.
    mListener.onQueueDetached();
    super.onDetach();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    this.setHasOptionsMenu(true);
    
    View root = inflater.inflate(R.layout.queue_fragment, container, false);
    
    prepareViews(root);
    
    mListener.onQueueFragmentCreated();
    mListener.onQueueAttached();

    return root;
  }

  @Override
  protected void prepareViews(View root) {
    super.prepareViews(root);
    // The list in the layout must be a TouchInterceptor, or this cast throws. The drop listener is
    // what turns a drag into a change of order in the data.
    mListView = (TouchInterceptor)getListView();
    mListView.setDropListener(mDropListener);
    registerForContextMenu(mListView);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.queue_fragment, menu);
    inflater.inflate(R.menu.common_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  public void onQueueChanged(QueueAdapter queue_adapter){
        
    // The position and pixel offset of the top row are saved so the new adapter is shown at the
    // same spot. For example, row 5 sitting 20 px above the top is restored with
    // setSelectionFromTop(5, -20).
    int current_first_item = mListView.getFirstVisiblePosition();
    int current_scroll_first_item = 0;
    
    try{
      // With no rows shown, getChildAt(0) is null, and the caught exception leaves the offset at
      // 0.
      current_scroll_first_item = mListView.getChildAt(0).getTop();
    }catch(Exception e){
      e.printStackTrace();
    }
      
    setListAdapter(queue_adapter);
    mListView.setSelectionFromTop(current_first_item, current_scroll_first_item);
  }
    
  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    
  }
  
  //Reorder listview items
  private TouchInterceptor.DropListener mDropListener =
      new TouchInterceptor.DropListener() {
      public void drop(int from, int to) {
              
          ArrayList<Song> songs = ((QueueAdapter)mAdapter).getData();
                
          System.out.println("Droplisten from:" + from + " to:" + to);
          
          int direction = -1;
          int loop_start = from;
          int loop_end = to;
          
          if (from < to){
            direction = 1;
          }
          
          Song target = songs.get(from);
                    
          // Trace for from=1, to=3: slot 1 takes slot 2, then slot 2 takes slot 3, and slot 3 then
          // gets the saved song, so the dragged song lands at 3 and the rows between move up. With
          // from=3, to=1 the rows between move down instead. With from equal to to, the loop does
          // nothing.
          for(int i=loop_start; i != loop_end; i=i+direction){
            songs.set(i, songs.get(i+direction));
          }

          songs.set(to, target);

          ((QueueAdapter)mAdapter).setData(songs);
          
          // A drop onto the same row changes nothing and is not reported.
          if (from != to){
            mListener.onQueueItemsReordered(songs, mListView);
          }
      }
  };
  
  @Override
  public void onItemQueueActionsClicked(QueueAdapter queue_adapter, View list_item){
    mListener.onItemQueueActionsClicked(queue_adapter, list_item, mListView);
  }
  
  @Override
  public boolean onLongClick(View v) {
    return false;
  }
  
  @Override
  public void onClick(View view) {
    
  }
  
  
}
