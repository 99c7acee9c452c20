// Stand-in for the legacy Google AdMob SDK's banner view (an ad service, not rebuilt here).
// A plain, empty View so that the app's layouts inflate it and its show/hide code runs; it loads no ads.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
