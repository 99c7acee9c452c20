/*
 * Toggles an ad view between shown and hidden every 15 seconds from a background thread. Each
 * change is posted to a Handler created on the constructing thread, so the view is only touched
 * there. The constructor starts the loop, and stopAdThread interrupts the sleep to end it.
 */
package com.jalrerix.foobar2000controller;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.google.ads.AdView;

public class Ads {
    private boolean showing_ad=false;
    private Handler mHandler;
    private View adView;
    private Thread ad_thread;

    Ads(Activity context){
        mHandler = new Handler();
        adView = (AdView) context.findViewById(R.id.ad);
        if (!showing_ad) startAdThread();
    }

    public void startAdThread() {
        ad_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until interrupted; any other exception is swallowed so that a single
                // failed post does not stop the cycle.
                while (true) {
                    try {
                        showing_ad = true;
                        Thread.sleep(15000);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (adView.getVisibility() == View.GONE) {
                                    adView.setVisibility(View.VISIBLE);
                                } else {
                                    adView.setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        return; // stopAdThread: the activity is gone
                    } catch (Exception e) {
                    }
                }
            }
        });

        ad_thread.start();
    }

    public void stopAdThread() {
        ad_thread.interrupt();
    }
}
