/*
 * Displays album art by reusing the NowPlayingFragment behaviour with a layout that holds only the
 * art image and its loading overlay. onCreateView inflates that layout, turns on the options menu,
 * binds the two views and keeps the root view.
 */
package com.jalrerix.foobar2000controller.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrerix.foobar2000controller.R;

public class AlbumArtFragment extends NowPlayingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.album_art_fragment, container, false);
        setHasOptionsMenu(true);
        prepareViews(root);
        mRoot = root;
        return root;
    }

    @Override
    protected void prepareViews(View root) {
        mAlbum_art_view = (ImageView) root.findViewById(R.id.albumart);
        mAlbum_art_loader_layout = (RelativeLayout) root.findViewById(R.id.albumArtLoaderLayout);
    }



}
