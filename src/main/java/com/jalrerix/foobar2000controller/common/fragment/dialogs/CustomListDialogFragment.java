/*
 * Shows a list dialog whose form depends on its id. PLAYLIST lists the given strings under the
 * select_playlist title, and PAGE lists them under a title with the current page number and
 * selects that page's row. Any other id builds a general dialog from the stored view, title,
 * message and items. Choices go to the hosting activity through CustomListDialogFragmentListener
 * together with the id. The list data and id are saved and restored, while the current page is
 * read again from the fragment arguments each time the dialog is built.
 */
package com.jalrerix.foobar2000controller.common.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalrerix.foobar2000controller.R;

import java.util.ArrayList;

public class CustomListDialogFragment extends SherlockDialogFragment { 

  public interface CustomListDialogFragmentListener {
    public void onItemSelected(SherlockDialogFragment dialog, int item, int call_code);
  }
    
  /**
   * This is the argument key holding the 1-based page number that PAGE dialogs show and select.
   */
  public static final String CURRENT_PAGE = "current_page";
  public static final int PAGE = 1;
  public static final int PLAYLIST = 0;
  
  private ArrayList<String> data;
  private int id;
  private int mCurrent_page;
  
  private String mTitle;
  private String mMessage;
  private String mPositive_button;
  private String mNegative_button;
  private View mView;
  private int mItems = -1;
  /**
   * Only the one-argument constructor sets this, and the resource-id setters need it.
   */
  private SherlockFragmentActivity mActivity;
  private CustomListDialogFragmentListener mListener;
  
  public CustomListDialogFragment() {
  }

  public CustomListDialogFragment(SherlockFragmentActivity activity) {
    mActivity = activity;
  }
  
  public CustomListDialogFragment(ArrayList<String> data, int id) {
    this.data = data;
    this.id = id;
  }
   
  public void setData(ArrayList<String> data){
    this.data = data;
  }
  
  public void setItems(int items){
    mItems = items;
  }
   
  public void setTitle(String title){
    mTitle = title;
  }

  public void setTitle(int title){
    mTitle = mActivity.getResources().getString(title);
  }
 
  public void setMessage(String message){
    mMessage = message;
  }
 
  public void setMessage(int message){
    mMessage = mActivity.getResources().getString(message);
  }
  
  public void setPositiveButton(String text){
    mPositive_button = text;
  }
  
  public void setPositiveButton(int text){
    mPositive_button = mActivity.getResources().getString(text);
  }
  
  public void setNegativeButton(String text){
    mNegative_button = text;
  }
  
  public void setNegativeButton(int text){
    mNegative_button = mActivity.getResources().getString(text);
  }
  
  public void setView(View view){
    mView = view;
  }
  
  public void setId(int id){
    this.id = id;
  }
    
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    
    try {
      // Attaching fails here if the host cannot take the item callbacks.
      mListener = (CustomListDialogFragmentListener)activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() +
        " must implement PlaylistDialogListener");
    }

  }
  
  public Dialog onCreateDialogs(Bundle savedInstanceState){
    // data is converted before any check, so this builder needs data set. PAGE also needs
    // arguments that hold CURRENT_PAGE.
    CharSequence[] items = data.toArray(new CharSequence[data.size()]);
    AlertDialog.Builder builder = new AlertDialog.Builder(this.getSherlockActivity());
    
    if(getDialogId() == PLAYLIST){
      builder.setTitle(getResources().getString(R.string.select_playlist));
    }else if(getDialogId() == PAGE){
      mCurrent_page = getArguments().getInt(CURRENT_PAGE);    
      builder.setTitle(getResources().getString(R.string.selected_page) + " " + mCurrent_page);
    }
    
    builder.setItems(items, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
          mListener.onItemSelected(CustomListDialogFragment.this, which, getDialogId());
           }
    });
    
    return builder.create();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only data and id are kept, and onCreateDialog restores them when the id key is present.
    outState.putStringArrayList("data", data);
    outState.putInt("id", id);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (savedInstanceState != null && savedInstanceState.containsKey("id")) { // re-created, e.g. after a rotation
      data = savedInstanceState.getStringArrayList("data");
      id = savedInstanceState.getInt("id");
    }
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this.getSherlockActivity());
    
    if(getDialogId() == PLAYLIST || getDialogId() == PAGE){
      
      // With no data in PLAYLIST or PAGE mode, the dialog has neither a title nor a list.
      if(data != null){
        
        CharSequence[] items = data.toArray(new CharSequence[data.size()]);
        
        if(getDialogId() == PLAYLIST){
          builder.setTitle(getResources().getString(R.string.select_playlist));
        }else if(getDialogId() == PAGE){
          // The page is read here so that onStart can later move the list to it.
          mCurrent_page = getArguments().getInt(CURRENT_PAGE);    
          builder.setTitle(getResources().getString(R.string.selected_page) + " " + mCurrent_page);
        }
        
        builder.setItems(items, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
           mListener.onItemSelected(CustomListDialogFragment.this, which, getDialogId());
               }
        });
      }
    }else{
      // Only ids other than PLAYLIST and PAGE reach this branch, so the title, message and view
      // setters take effect only for those.
      if (mView != null){
        builder.setView(mView);
      }
  
      if (mTitle != null){
        builder.setTitle(mTitle);
      }
   
      if (mMessage != null){
        builder.setMessage(mMessage);
      }
  
      // String items take precedence over the resource array id, and an mItems of -1 means no
      // array is set.
      if (data!=null){
        CharSequence[] items = data.toArray(new CharSequence[data.size()]);
        builder.setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
               mListener.onItemSelected(CustomListDialogFragment.this, which, getDialogId());
          }
        });
      }else if(mItems != -1){
        builder.setItems(mItems, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
               mListener.onItemSelected(CustomListDialogFragment.this, which, getDialogId());
          }
        });
      }
    }
  
    return builder.create();
  }
        
  @Override
  public void onStart() {
     super.onStart();
     
     // onStart runs after the dialog has been built, so its list view exists and can be moved.
     if(getDialogId() == PAGE){
       try{
         //current page - 1 to account for list index starting at 0
         int current_page = mCurrent_page-1;
         // Page 3 selects row 2. If the dialog has no list, getListView returns null, and the
         // caught exception is only printed.
         AlertDialog d = (AlertDialog)getDialog();
         d.getListView().setSelection(current_page);
       }catch(Exception e){
         e.printStackTrace();
       }
     }

  }
  
  public int getDialogId(){
    return id;
  }
  
}
