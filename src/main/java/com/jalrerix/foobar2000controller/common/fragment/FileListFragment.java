/*
 * Shows a browsable file list for the server and passes each user action to the host activity,
 * which must implement FileListFragmentListener. Clicks on the back button, the path label or a
 * row are forwarded to the listener. The listener loads data and hands back a BrowserAdapter
 * through onFillFileList. That method shows the decoded path and hides navigation at the root path
 * "%20". It also restores the saved scroll position after moving back and stores the path lists
 * for later path clicks. A long press opens a context menu of enqueue actions that depends on
 * whether the row is a song or a folder.
 */
package com.jalrerix.foobar2000controller.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.adapter.BrowserAdapter;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class FileListFragment extends BaseListFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, View.OnCreateContextMenuListener {

    private FileListFragmentListener mListener;
    private TextView mPath_view;
    private ArrayList<String> mPath, mPath_formatted;
    private ImageButton mBack;

    /**
     * Distinct IDs for context menu items; the host tells them apart when a menu item is selected.
     */
    public static final int ENQUEUE_FILE=1234465;
    public static final int ENQUEUE_FOLDER=1234466;
    public static final int ENQUEUE_SUBFOLDERS=1234467;
    public static final int ENQUEUE_ALL=1234468;
    public static final int ENQUEUE_AND_PLAY_SUBFOLDERS_SELECTED=1234469;
    public static final int ENQUEUE_AND_PLAY_ALL_DIALOG=1234470;
    public static final int ENQUEUE_AND_PLAY_SUBFOLDERS=1234471;

    /**
     * Callbacks the host activity must provide; the fragment loads no data itself.
     */
    public interface FileListFragmentListener {
        public void onBrowseUp(String parentFolder);
        public void onFileClick(JSONObject json_object, BrowserAdapter adapter, int position);
        public void onClick(View path);
        public void onFillFileList(BrowserAdapter adapter);
        public void onShowDialog(int DIALOG_ID);
        public void onPathClicked(ArrayList<String> path, ArrayList<String> formatted_path);
        public void onFilesListAttached();
        public void onFilesListDetached();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (FileListFragmentListener) activity;
        }
        catch (ClassCastException e) {
            // Rethrows with a message naming the activity so a missing interface is easy to find.
            throw new ClassCastException(activity.toString()+" must implement FileListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        // mListener was set in onAttach, so the host is told before the fragment detaches.
        mListener.onFilesListDetached();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.file_list_fragment, container, false);
        prepareViews(root);
        // Called after prepareViews, so a host that fills the list right away finds the back
        // button, path label and list already bound.
        mListener.onFilesListAttached();
        return root;
    }



    /**
     * The layout must contain backButton and path, since their listeners are set without a null
     * check.
     */
    protected void prepareViews(View root) {
        super.prepareViews(root);
        mBack = (ImageButton) root.findViewById(R.id.backButton);
        mBack.setOnClickListener(this);
        mPath_view = (TextView) root.findViewById(R.id.path);
        mPath_view.setOnClickListener(this);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filelist_fragment, menu);
        // Both menus are inflated into the same options menu.
        inflater.inflate(R.menu.common_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.backButton:
                // Shows the loader and marks BACK, so the next onFillFileList pops the scroll
                // position saved when this folder was entered.
                changeLoaderVisibility(true);
                mLastDirection = BACK;
                mListener.onBrowseUp(((BrowserAdapter)mAdapter).getParentFolder());
                break;
            case R.id.path:
                mListener.onPathClicked(mPath, mPath_formatted);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long arg3) {
        mLastDirection=FORWARD;
        // Saves the current top row so a later BACK can return to it, pairing with the pop in
        // onFillFileList.
        setPreviousPosition(mListView.getFirstVisiblePosition());
        JSONObject json_object = (JSONObject) mListView.getAdapter().getItem(position);
        changeLoaderVisibility(true);
        mListener.onFileClick(json_object, ((BrowserAdapter)mAdapter), position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Songs get file actions; every other row, including a row seen while no adapter is set,
        // gets folder actions.
        if(mAdapter!=null && ((BrowserAdapter)mAdapter).isSong(info.position)) {
            menu.setHeaderTitle(getResources().getString(R.string.file_actions));
            menu.add(0, ENQUEUE_FILE, 0, mActivity.getResources().getString(R.string.add_file));
            menu.add(0, ENQUEUE_ALL, 0, mActivity.getResources().getString(R.string.add_current_folder));
        } else {
            menu.setHeaderTitle(getResources().getString(R.string.folder_actions));
            menu.add(0, ENQUEUE_FOLDER, 0, mActivity.getResources().getString(R.string.add_folder));
            menu.add(0, ENQUEUE_SUBFOLDERS, 0, getResources().getString(R.string.add_folder_subfolders));
            menu.add(0, ENQUEUE_AND_PLAY_SUBFOLDERS, 0, getResources().getString(R.string.add_folder_subfolders_and_play));
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    public void onFillFileList(BrowserAdapter adapter) {
        // The label shows the URL-decoded path, while the checks below compare the raw encoded
        // value.
        mPath_view.setText(URLDecoder.decode(adapter.getCurrentPath()));
        // "%20" is treated as the root folder, where the path label and back button are hidden
        // because there is nothing above it.
        if(adapter.getCurrentPath().equals("%20")) {
            mPath_view.setVisibility(View.GONE);
            mBack.setVisibility(View.GONE);
        } else {
            mPath_view.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.VISIBLE);
        }
        adapter.setMainActivity();
        if(adapter.getCurrentPath().equals("%20")) adapter.setRoot(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter=adapter;
        setListAdapter(adapter);
        // A position is popped only on BACK, so FORWARD and UPDATE loads open at the top.
        if(mLastDirection==BACK) {
            int previousPosition = getPreviousPosition();
            mListView.setSelection(previousPosition);
        }
        // Stored so a later click on the path label can pass both lists to onPathClicked.
        mPath=adapter.getPath();
        mPath_formatted=adapter.getFormattedPath();
        changeLoaderVisibility(false);
    }

    public void onBrowseAndPlay(String file) {
        // Marks the given file as playing in the current adapter, if one is set.
        if(mAdapter!=null) ((BrowserAdapter)mAdapter).setPlayingSong(file);
    }

    public void setPlayingSong(String playing) {
        if(mAdapter!=null) ((BrowserAdapter)mAdapter).setPlayingSong(playing);
        // Scrolls only when the playing row is off screen: with rows 10 to 20 visible, position 25
        // scrolls to 25 and position 15 leaves the list as it is.
        if(mAdapter!=null && (((BrowserAdapter)mAdapter).getPlayingSongPosition()<mListView.getFirstVisiblePosition() || ((BrowserAdapter)mAdapter).getPlayingSongPosition()>mListView.getLastVisiblePosition()))
            mListView.setSelection(((BrowserAdapter)mAdapter).getPlayingSongPosition());
    }

    /**
     * Narrows the return type, since every adapter this fragment is given is a BrowserAdapter.
     */
    @Override
    public BrowserAdapter getListAdapter() {
        return (BrowserAdapter) super.getListAdapter();
    }
}
