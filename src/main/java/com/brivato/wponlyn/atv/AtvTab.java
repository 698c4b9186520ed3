/*
 * Hosts four tabs, each running its own activity, and draws each tab as a background image, not as
 * the indicator, using the "_s" variant for the selected tab. onCreate first derives
 * tabWidgetHeight from the screen width and tab_new's size, then builds the tabs and applies that
 * height to each of them. A change listener uses preTab and nowTab to restore the old tab's image
 * and highlight the new one. The back key is consumed.
 */
package com.brivato.wponlyn.atv;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.brivato.wponlyn.R;

import java.lang.reflect.Field;

public class AtvTab extends TabActivity {
	/**
	 * These values are the addTab insertion order and are used as getChildAt indexes, so they must
	 * match that order.
	 */
	private static final int TAB_NEW = 0;
	private static final int TAB_HOT = 1;
	private static final int TAB_STAR = 2;
	private static final int TAB_CATEGORY = 3;
	private static final int TAB_COUNT = 4;

	int nowTab;
	int preTab;

	/**
	 * The default is replaced by getScreenInfo before the tabs are built.
	 */
	int tabWidgetHeight = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// initData must run first because initTab applies tabWidgetHeight to every tab.
		initData();
		initTab();

	}

	private void initData() {
		getScreenInfo();
	}

	private void initTab() {
		final TabHost tabHost = getTabHost();
		final TabWidget tabWidget = tabHost.getTabWidget();

		Resources res = getResources();

		tabHost.addTab(tabHost
				.newTabSpec("NEW")
				.setIndicator("",
						res.getDrawable(R.drawable.tab_no))
				.setContent(new Intent(this, AtvLatest.class)));
		tabWidget.getChildAt(TAB_NEW).setBackgroundResource(R.drawable.tab_new);

		tabHost.addTab(tabHost
				.newTabSpec("HOT")
				.setIndicator("",
						res.getDrawable(R.drawable.tab_no))
				.setContent(new Intent(this, AtvTop.class)));
		tabWidget.getChildAt(TAB_HOT).setBackgroundResource(
				R.drawable.tab_popular);

		tabHost.addTab(tabHost
				.newTabSpec("STAR")
				.setIndicator("",
						res.getDrawable(R.drawable.tab_no))
				.setContent(new Intent(this, AtvTopView.class)));
		tabWidget.getChildAt(TAB_STAR).setBackgroundResource(
				R.drawable.tab_stars);

		tabHost.addTab(tabHost
				.newTabSpec("CATEGORY")
				.setIndicator("",
						res.getDrawable(R.drawable.tab_no))
				.setContent(new Intent(this, AtvCategoriesList.class)));
		tabWidget.getChildAt(TAB_CATEGORY).setBackgroundResource(
				R.drawable.tab_categories);

		// nowTab still holds its default 0 here, so the first tab is highlighted, matching
		// TabHost's first added tab being current.
		changeTabBackground(nowTab, tabWidget.getChildAt(TAB_NEW));

		preTab = tabHost.getCurrentTab();
		nowTab = tabHost.getCurrentTab();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// preTab still names the tab being left; it is reset to its normal image and then
				// updated, so the next change resets this tab.
				View v = tabWidget.getChildAt(preTab);
				defaultTabBackground(preTab, v);
				preTab = tabHost.getCurrentTab();

				nowTab = tabHost.getCurrentTab();
				v = tabWidget.getChildAt(nowTab);
				changeTabBackground(nowTab, v);
			}

		});
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).getLayoutParams().height = tabWidgetHeight;
		}

		// hide the strips drawn under the tab row
		try {

			// The strip fields are private to TabWidget and are reached by reflection; if they are
			// absent the exception is printed and the strips stay.
			Field leftStrip = tabWidget.getClass().getDeclaredField(
					"mBottomLeftStrip");
			Field rightStrip = tabWidget.getClass().getDeclaredField(
					"mBottomRightStrip");

			if (!leftStrip.isAccessible()) {
				leftStrip.setAccessible(true);
			}
			if (!rightStrip.isAccessible()) {
				rightStrip.setAccessible(true);
			}
			leftStrip.set(tabWidget, res.getDrawable(R.drawable.tab_no));
			rightStrip.set(tabWidget, res.getDrawable(R.drawable.tab_no));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An index outside 0 to 3 leaves the view unchanged; changeTabBackground follows the same
	 * rule.
	 */
	void defaultTabBackground(int nowTab, View v) {
		switch (nowTab) {
		case TAB_NEW:
			v.setBackgroundResource(R.drawable.tab_new);
			break;
		case TAB_HOT:
			v.setBackgroundResource(R.drawable.tab_popular);
			break;
		case TAB_STAR:
			v.setBackgroundResource(R.drawable.tab_stars);
			break;
		case TAB_CATEGORY:
			v.setBackgroundResource(R.drawable.tab_categories);
			break;
		default:
			break;
		}
	}

	void changeTabBackground(int nowTab, View v) {

		switch (nowTab) {
		case TAB_NEW:
			v.setBackgroundResource(R.drawable.tab_new_s);
			break;
		case TAB_HOT:
			v.setBackgroundResource(R.drawable.tab_popular_s);
			break;
		case TAB_STAR:
			v.setBackgroundResource(R.drawable.tab_stars_s);
			break;
		case TAB_CATEGORY:
			v.setBackgroundResource(R.drawable.tab_categories_s);
			break;
		default:
			break;
		}
	}

	void getScreenInfo() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		final float density = 1.0f;

		int screenWidth = Math.round(outMetrics.widthPixels * density);

		// scale the tab height so that four tab images fill the screen width
		Drawable drawable = getResources().getDrawable(R.drawable.tab_new);
		// The ratio from tab_new is applied to all four tabs.
		int iconHeight = drawable.getIntrinsicHeight();
		int iconWidth = drawable.getIntrinsicWidth();
		float tabsWidth = TAB_COUNT * iconWidth;

		// For example, a 120x60 icon on a 720 px screen gives tabsWidth 480 and a factor of 1.5, so
		// the height is 90.
		tabWidgetHeight = Math.round(iconHeight * (screenWidth / tabsWidth));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		// Returning true without finishing keeps the tab activity open when back is pressed.
		case KeyEvent.KEYCODE_BACK:
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
}
