package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view: a plain empty View that shows and fetches nothing,
 * so it measures to no size and leaves the screen to the grid or image above it.
 */
public class AdView extends View {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
