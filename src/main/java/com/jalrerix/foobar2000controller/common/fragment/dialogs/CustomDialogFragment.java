/*
 * Builds an AlertDialog from whatever title, message, buttons, custom view and list items were set
 * on the fragment, and reports every click to the hosting activity through
 * ConfirmDialogFragmentListener. Each callback carries the id from getDialogId(), so one activity
 * can serve many dialogs and tell them apart by that call code. Texts, ids and string items are
 * written to the saved state and read back in onCreateDialog, so the dialog can be rebuilt after
 * re-creation. The setters must run before the dialog is created, since onCreateDialog reads the
 * fields once.
 */
package com.jalrerix.foobar2000controller.common.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

public class CustomDialogFragment extends SherlockDialogFragment implements TextView.OnEditorActionListener, View.OnFocusChangeListener {
 
  public interface ConfirmDialogFragmentListener {
    public void onPositiveButtonClicked(SherlockDialogFragment dialog, int call_code);
    public void onNegativeButtonClicked(SherlockDialogFragment dialog, int call_code);
    public void onNeutralButtonClicked(CustomDialogFragment dialog, int call_code);
    public void onItemSelected(SherlockDialogFragment dialog, int item, int call_code);
  }

  /**
   * POSITIVE and NEGATIVE are the values for the button argument of the single-button constructor.
   */
  public static final int POSITIVE = 0;
  public static final int NEGATIVE = 1;
  public static final int EMPTY_PLAYIST = 1988913;
  public static final int DELETE_PLAYLIST = 1648730;
   
  private View mView;
  private String mTitle;
  private String mMessage;
  private String mPositive_button;
  private String mNegative_button;
  private String mNeutral_button;
  private int mId;
  /**
   * This is a string-array resource id for the list. A value of -1 means none is set, and items in
   * mData take precedence over it.
   */
  private int mItems = -1;
  private ListAdapter mAdapter;
  private ArrayList<String> mData;
    
  /**
   * Only the one-argument constructor sets this. The setters that take a resource id read strings
   * through it, so they need that constructor.
   */
  private SherlockFragmentActivity mActivity;
  private ConfirmDialogFragmentListener mListener;
  
  public CustomDialogFragment() {
  }

  public CustomDialogFragment(SherlockFragmentActivity activity) {
    mActivity = activity;
  }
  
  public CustomDialogFragment(String title, String message, int id) {
    mTitle = title;
    mMessage = message;
    mId = id;
  }
 
  public CustomDialogFragment(String title, String message, String button_text, int button, int id) {
    mTitle = title;
    mMessage = message;
     
    // POSITIVE fills the positive button. Any other value, NEGATIVE included, fills the negative
    // one.
    if(button == POSITIVE){
      mPositive_button = button_text;
    }else{
      mNegative_button = button_text;
    }
    
    mId = id;
  }
   
  public CustomDialogFragment(String title, String message, String positive_button, String negative_button, int id) {
    mTitle = title;
    mMessage = message;
     
    mPositive_button = positive_button;
    mNegative_button = negative_button;

    mId = id;
  }
   
  public void setData(ArrayList<String> data){
    mData = data;
  }
  
  public void setItems(int items){
    mItems = items;
  }
   
  /**
   * This writes the same field as setData, so whichever of the two is called last wins.
   */
  public void setItems(ArrayList<String> items){
    mData = items;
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
  
  public void setNeutralButton(String text){
    mNeutral_button = text;
  }
  
  public void setNeutralButton(int text){
    mNeutral_button = mActivity.getResources().getString(text);
  }
  
  public void setView(View view){
    mView = view;
  }
  
  public void setId(int id){
    mId = id;
  }
  
  public ArrayList<String> getItems(){
    return mData;
  }
  
  public void setAdapter(ListAdapter adapter){
    mAdapter = adapter;
  }
  
  public ListAdapter getAdapter(){
    return mAdapter;
  }
  
  @Override
  public void onAttach(Activity activity) {
    try {
      // The host activity receives every click, so it must implement the interface. Otherwise
      // attaching fails with a ClassCastException.
      mListener = (ConfirmDialogFragmentListener)activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() +
          " must implement ConfirmDialogFragmentListener");
    }
    super.onAttach(activity);
  }
    
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The order here fixes the indexes read back in onCreateDialog: title, message, positive,
    // negative and neutral, then id and mItems.
    outState.putStringArray("texts", new String[] {mTitle, mMessage, mPositive_button, mNegative_button, mNeutral_button});
    outState.putIntArray("ids", new int[] {mId, mItems});
    outState.putStringArrayList("data", mData);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (savedInstanceState != null && savedInstanceState.containsKey("texts")) { // re-created, e.g. after a rotation
      // On re-creation the fragment comes back through the empty constructor, so these saved
      // values replace fields that would otherwise be unset.
      String[] texts = savedInstanceState.getStringArray("texts");
      mTitle = texts[0];
      mMessage = texts[1];
      mPositive_button = texts[2];
      mNegative_button = texts[3];
      mNeutral_button = texts[4];
      mId = savedInstanceState.getIntArray("ids")[0];
      mItems = savedInstanceState.getIntArray("ids")[1];
      mData = savedInstanceState.getStringArrayList("data");
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this.getSherlockActivity());
    
    // Each part is added only when set, so any mix of view, title, message and buttons is allowed.
    if (mView != null){
      builder.setView(mView);
    }

    if (mTitle != null){
      builder.setTitle(mTitle);
    }
 
    if (mMessage != null){
      builder.setMessage(mMessage);
    }
    
    if (mPositive_button != null){
      builder.setPositiveButton(mPositive_button, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // getDialogId() is read at click time, so a setId call made after creation still reaches
          // the callback.
          mListener.onPositiveButtonClicked(CustomDialogFragment.this, getDialogId());
        }
      });
    }
    
    if (mNegative_button != null){
      builder.setNegativeButton(mNegative_button, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          mListener.onNegativeButtonClicked(CustomDialogFragment.this, getDialogId());
        }
      });
    }
    
    if (mNeutral_button != null){
      builder.setNeutralButton(mNeutral_button, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          mListener.onNeutralButtonClicked(CustomDialogFragment.this, getDialogId());
        }
      });
    }

    // String items win over the resource array. With both set, only the mData entries are shown,
    // and which is their index.
    if (mData!=null){
      CharSequence[] items = mData.toArray(new CharSequence[mData.size()]);
      builder.setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          mListener.onItemSelected(CustomDialogFragment.this, which, getDialogId());
        }
      });
    }else if(mItems != -1){
      builder.setItems(mItems, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          mListener.onItemSelected(CustomDialogFragment.this, which, getDialogId());
        }
      });
    }
    
    if (mAdapter != null){
      builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          mListener.onItemSelected(CustomDialogFragment.this, which, getDialogId());
        }
      });
    }

    return builder.create();

  }
    
  public int getDialogId(){
    return mId;
  }
  
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Only the Done action reports a positive click and closes the dialog, just as pressing the
    // positive button would. False is returned in every case, so the editor's own handling of the
    // key still runs.
    switch(actionId){
      case EditorInfo.IME_ACTION_DONE:
        mListener.onPositiveButtonClicked(this, getDialogId());
        this.dismiss();
        break;
    }
    
    return false;
  }
  
  @Override
  public void onFocusChange(View v, boolean hasFocus) {
      // When the view gains focus, the soft keyboard is forced to show for this dialog's window.
      if (hasFocus)
          getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }

}
