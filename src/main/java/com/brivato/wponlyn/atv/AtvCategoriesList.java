/*
 * Shows a fixed list of wallpaper category names and opens the one tapped. initData fills the name
 * array and the name-to-path map, and only then does initView attach the adapter, which reads the
 * array for row count and text. A tap looks the name up in the map, strips ".html", stores the
 * result in the application-wide GlobalValue, and starts AtvCategory with the name as the "cname"
 * extra. The back key is consumed and shows a confirmation dialog whose YES ends the process.
 */
package com.brivato.wponlyn.atv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.brivato.wponlyn.GlobalValue;
import com.brivato.wponlyn.R;

import java.util.HashMap;

public class AtvCategoriesList extends AtvBase {
	static final int SHOW_PROGRESS_DIALOG = 61;
	static final int SHOW_ALERT_DIALOG = 62;
	String title[];
	int imageData[];
	String urlData[];
	MyAdapter mAdapter;
	ListView mList;
	private AdView adView;
	/**
	 * Keys are the display names used in title; values are relative page paths.
	 */
	public HashMap<String, String> mCategorys;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs AtvBase.onCreate, which records the screen size before the layout is set.
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.cat_list);

		// Must come before initView, since the adapter reads title as soon as the list is
		// attached.
		initData();
		initView();
	}

	@Override
	protected void onDestroy() {
		// Skipped when no ad view was set.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	void initData() {
		this.setTitle("");
		// Array order is the row order on screen. Each entry needs a matching key in mCategorys,
		// or the lookup in onItemClick returns null and the replace call throws.
		title = new String[] { "3D", "Abstract", "Airplanes", "Animals",
				"Architecture", "Arts", "Beautiful", "Brands", "Cars",
				"Colors", "Computer", "Cool", "Dark", "Dual Screen", "Emo",
				"Fantasy", "Food and Drinks", "Free", "Funny", "Games",
				"Holiday", "Horror", "Kids", "Landscape", "Love", "Military",
				"Misc", "Motorcycles", "Nature", "Ocean Life", "Political",
				"Religious", "Retro", "Scenery", "Seasons", "Signs", "Simple",
				"Space", "Sports", "Trains", "Travel", "Tv Series", "Vector", };
		mCategorys = new HashMap<String, String>();
		mCategorys.put("3D", "/3d-desktop-wallpapers.html");
		mCategorys.put("Abstract", "/abstract-desktop-wallpapers.html");
		mCategorys.put("Airplanes", "/airplanes-desktop-wallpapers.html");
		mCategorys.put("Animals", "/animals-desktop-wallpapers.html");
		mCategorys
				.put("Architecture", "/architecture-desktop-wallpapers.html");
		mCategorys.put("Arts", "/arts-desktop-wallpapers.html");
		mCategorys.put("Beautiful", "/beautiful-desktop-wallpapers.html");
		mCategorys.put("Brands", "/brands-desktop-wallpapers.html");
		mCategorys.put("Cars", "/cars-desktop-wallpapers.html");
		mCategorys.put("Cartoons", "/cartoons-desktop-wallpapers.html");
		mCategorys
				.put("Celebritis", "/celebritis-desktop-wallpapers.html");
		mCategorys.put("Colors", "/colors-desktop-wallpapers.html");
		mCategorys.put("Computer", "/computer-desktop-wallpapers.html");
		mCategorys.put("Cool", "/cool-desktop-wallpapers.html");
		mCategorys.put("Dark", "/dark-desktop-wallpapers.html");
		mCategorys
				.put("Dual Screen", "/dual-screen-desktop-wallpapers.html");
		mCategorys.put("Emo", "/emo-desktop-wallpapers.html");
		mCategorys.put("Fantasy", "/fantasy-desktop-wallpapers.html");
		mCategorys.put("Food and Drinks", "/food-and-drinks-desktop-wallpapers.html");
		mCategorys.put("Free", "/free-desktop-wallpapers.html");
		mCategorys.put("Funny", "/funny-desktop-wallpapers.html");
		mCategorys.put("Games", "/games-desktop-wallpapers.html");
		mCategorys.put("Holiday", "/holiday-desktop-wallpapers.html");
		mCategorys.put("Horror", "/horror-desktop-wallpapers.html");
		mCategorys.put("iPhone", "/iphone-desktop-wallpapers.html");
		mCategorys.put("Kids", "/kids-desktop-wallpapers.html");
		mCategorys.put("Landscape", "/landscape-desktop-wallpapers.html");
		mCategorys.put("Love", "/love-desktop-wallpapers.html");
		mCategorys.put("Military", "/military-desktop-wallpapers.html");
		mCategorys.put("Misc", "/misc-desktop-wallpapers.html");
		mCategorys.put("Motorcycles",
				"/motorcycles-desktop-wallpapers.html");
		mCategorys.put("Movie",
				"/movie-2-desktop-wallpapers.html");
		mCategorys.put("Nature", "/nature-desktop-wallpapers.html");
		mCategorys.put("Ocean Life", "/ocean-life-desktop-wallpapers.html");
		mCategorys.put("Political", "/political-desktop-wallpapers.html");
		mCategorys.put("Religious", "/religious-desktop-wallpapers.html");
		mCategorys.put("Retro", "/retro-desktop-wallpapers.html");
		mCategorys.put("Scenery", "/scenery-desktop-wallpapers.html");
		mCategorys.put("Seasons", "/seasons-desktop-wallpapers.html");
		mCategorys.put("Sexy", "/sexy-desktop-wallpapers.html");
		mCategorys.put("Signs", "/signs-desktop-wallpapers.html");
		mCategorys.put("Simple", "/simple-desktop-wallpapers.html");
		mCategorys.put("Space", "/space-desktop-wallpapers.html");
		mCategorys.put("Sports", "/sports-desktop-wallpapers.html");
		mCategorys.put("Trains", "/trains-desktop-wallpapers.html");
		mCategorys.put("Travel", "/travel-desktop-wallpapers.html");
		mCategorys.put("Tv Series",
				"/tv-series-desktop-wallpapers.html");
		mCategorys.put("Vector", "/vector-desktop-wallpapers.html");
	}

	void initView() {
		mList = (ListView) this.findViewById(R.id.main_list);
		mAdapter = new MyAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mOnItemClickListener);
	}

	int getSize() {
		return title != null ? title.length : 0;
	}

	String getTitle(int p) {
		// Returns null for an index at or past the end instead of throwing.
		if (title != null && title.length > 0 && p < title.length) {
			return title[p];
		}
		return null;
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
			// Clicks outside the range of title are ignored.
			if (title != null && title.length > 0 && index < title.length) {
				String curTitle = title[index];
				String formalCat = null;
				if (curTitle != null) {
					Intent newActivity = null;
					// A title of "All" opens AtvTab and stores no category.
					if ("All".equals(curTitle)) {
						newActivity = new Intent(AtvCategoriesList.this,
								AtvTab.class);
					} else {
						// E.g. "Dual Screen" maps to "/dual-screen-desktop-wallpapers.html", which
						// becomes "/dual-screen-desktop-wallpapers"; spaces would then be encoded
						// as %20, though no current path has one.
						formalCat = mCategorys.get(curTitle).replace(".html",
								"");
						// The path goes through the application object, not the intent; the intent
						// carries only the display name as "cname".
						GlobalValue globalValue = (GlobalValue) getApplicationContext();
						globalValue.setCategory(formalCat.replace(" ", "%20"));
						newActivity = new Intent(AtvCategoriesList.this,
								AtvCategory.class);
					}
					newActivity.putExtra("cname", curTitle);
					startActivity(newActivity);
				}
			}
		}
	};

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return getSize();
		}

		@Override
		public Object getItem(int i) {

			return getTitle(i);
		}

		@Override
		public long getItemId(int i) {

			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int p, View v, ViewGroup vg) {
			ViewHolder holder = null;
			// A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
			// is first inflated.
			if (v == null) {
				v = LayoutInflater.from(AtvCategoriesList.this).inflate(
						R.layout.cat_list_data, null);
				holder = new ViewHolder();
				holder.img = (ImageView) v.findViewById(R.id.grid_img);
				holder.txt = (TextView) v.findViewById(R.id.grid_txt);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			if (holder != null) {
				String titleStr = title[p];
				// Only the text is set; the ImageView is left as inflated.
				holder.txt.setText(titleStr);
			}
			return v;
		}

		class ViewHolder {
			ImageView img;
			TextView txt;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog pd = null;
		switch (id) {
		// Returns at once; the title is its only setting.
		case SHOW_PROGRESS_DIALOG:
			pd = new ProgressDialog(this);
			pd.setTitle("Loading...");
			return pd;
		case SHOW_ALERT_DIALOG:
			pd = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(
							"Do you want to exit " + getString(R.string.app_name)
									+ "?")
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Ends the whole process rather than just finishing this
									// activity.
									System.exit(0);

								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								// Does nothing; the dialog's default button handling dismisses it.
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		default:
			// Ids not handled here, including DIALOG_CLEARING from AtvBase, go to the superclass,
			// so the clear-cache dialog still gets built.
			pd = super.onCreateDialog(id);
			break;
		}
		return pd;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returning true consumes Back, so the activity is not finished; leaving happens only
		// through the dialog's YES.
		case KeyEvent.KEYCODE_BACK: {
			showDialog(SHOW_ALERT_DIALOG);
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}
}
