/*
 * Base class for screens built around one ListView with an empty-text view and a loader overlay.
 * Subclasses inflate their own layout in onCreateView and call prepareViews to bind the shared
 * views. setListAdapter then attaches data and hides the loader. mLastDirection records whether
 * the user moved forward, refreshed or went back. mPreviousPosition is a stack of scroll
 * positions, so going back can return to where the user was.
 */
package com.jalrerix.foobar2000controller.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalrerix.foobar2000controller.R;

import java.util.Vector;

public abstract class BaseListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {

    /**
     * Direction values stored through setLastDirection; FileListFragment restores a saved scroll
     * position only when the value is BACK.
     */
    public static final int FORWARD=0;
    public static final int UPDATE=1;
    public static final int BACK=2;

    protected RelativeLayout mLoader_view;
    protected SherlockFragmentActivity mActivity;
    protected ListAdapter mAdapter;
    protected ListView mListView;
    protected TextView mEmpty_view;
    protected int mLastDirection;
    protected View mRoot;
    /**
     * Used as a stack: setPreviousPosition pushes onto the end and getPreviousPosition pops from
     * the end.
     */
    protected Vector<Integer> mPreviousPosition=new Vector<Integer>();

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host activity is not a SherlockFragmentActivity.
        mActivity=(SherlockFragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Each view ID may be missing from a subclass layout, so the list wiring and every later use
     * check for null.
     */
    protected void prepareViews(View root) {
        mRoot = root;
        mListView =  (ListView) root.findViewById(R.id.listView);
        mEmpty_view = (TextView) root.findViewById(R.id.emptyView);
        if(mListView !=null) {
            mListView.setOnItemClickListener(this);
            // Long-presses on list rows build their menu through this fragment's
            // onCreateContextMenu.
            mListView.setOnCreateContextMenuListener(this);
            mListView.setEmptyView(mEmpty_view);
        }
        mLoader_view = (RelativeLayout) root.findViewById(R.id.loaderLayout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            SparseArray<Parcelable> sparseArray =
                    savedInstanceState.getSparseParcelableArray("android:view_state");

            // Restores the list's saved view state, such as scroll and checked items, from the
            // bundle key "android:view_state".
            getListView().restoreHierarchyState(sparseArray);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    protected void setListAdapter(ListAdapter adapter, int current_position, int scroll_top) {
        setListAdapter(adapter);
        // scroll_top is the pixel offset of current_position from the top of the list.
        getListView().setSelectionFromTop(current_position, scroll_top);
    }

    protected void setListAdapter(ListAdapter adapter) {
        mAdapter=adapter;
        // mAdapter is stored even when it is null or there is no list, but the loader is hidden
        // only after the adapter is attached.
        if(mListView !=null && adapter!=null) {
            mListView.setAdapter(adapter);
            changeLoaderVisibility(false);
        }
    }

    protected ListView getListView() {
        return mListView;
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public boolean onLongClick(View view) {
        // Returning false leaves the long click unconsumed, so other handlers such as the context
        // menu still run.
        return false;
    }

    public void changeLoaderVisibility(boolean setVisible) {
        if(mLoader_view !=null) {
            if(setVisible) mLoader_view.setVisibility(View.VISIBLE);
            else mLoader_view.setVisibility(View.INVISIBLE);
        }
    }

    public void setSelection(int position) {
        if(mListView!=null) mListView.setSelection(position);
    }

    public void setSelection(int position, int scroll_from_top) {
        if(mListView!=null) mListView.setSelectionFromTop(position, scroll_from_top);
    }

    public void setEmptyText(int textResource) {
        setEmptyText(getString(textResource));
    }

    public void setEmptyText(String text) {
        // Looks up the empty view again from the saved root if it has not been bound yet.
        if(mEmpty_view==null && mRoot!=null) mEmpty_view = (TextView) mRoot.findViewById(R.id.emptyView);
        if(mEmpty_view!=null) {
            mEmpty_view.setText(text);
            if(mListView!=null) mListView.setEmptyView(mEmpty_view);
        }
    }

    public void setPreviousPosition(int y_position) {
        mPreviousPosition.add(y_position);
    }

    /**
     * Pops the last saved position, for example pushes of 12 then 40 return 40, then 12, then -1
     * once the stack is empty.
     */
    public int getPreviousPosition() {
        int return_value;
        try {
            // On an empty Vector the index is -1 and remove throws, which the catch turns into -1.
            return_value = mPreviousPosition.remove((mPreviousPosition.size()-1));
        } catch (Exception e) {
            e.printStackTrace();
            return_value=-1;
        }
        return return_value;
    }

    public void setLastDirection(int LAST_DIRECTION) {
        mLastDirection=LAST_DIRECTION;
    }



}
