/*
 * Shows a paged grid of wallpaper thumbnails, three rows of two, with prev, next and refresh
 * buttons and a banner ad. Startup runs SyncPagesDataTask to fetch the list of page entries and
 * the total count. That leads to DownloadPage, which loads one entry into mData, and then to three
 * DownloadThumbnailTask instances that fill mImageData from the local cache or the network. Paging
 * buttons shift pageIndex and pick which of these steps to rerun. The interrupt, pageChanging and
 * mStopPos fields are shared with the background tasks and coordinate them, while MyHandler and
 * the task callbacks update views on the UI thread.
 */
package com.brivato.wponlyn.atv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.brivato.wponlyn.R;
import com.brivato.wponlyn.Wall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AtvTop extends AtvBase {
	
	static final int SHOW_PROGRESS_DIALOG = 31;
	static final int SHOW_ALERT_DIALOG = 32;
	private AdView adView;
	final static int NORMAL_SCREEN_WIDTH = 320;
	static final int GRID_MARGIN_LEFT = 3;
	/**
	 * Height-to-width ratio of a thumbnail tile: a half-screen-wide tile of 240 px is 180 px tall.
	 */
	static final float h2w = 3f / 4f;
	
	List<Wall> mData = new ArrayList<Wall>();
	/**
	 * One slot per grid cell on the current screen; slots are filled in by the thumbnail tasks and
	 * cleared when the page changes.
	 */
	Bitmap[] mImageData = new Bitmap[pageNum];
	GridView mGrid;
	String cateName = "";
	ProgressBar mProgress;
	ImageButton mNext, mPrev, mRefresh;
	MyAdapter mAdapter;
	/**
	 * Index just after the last slot a thumbnail task processed; reset to 0 on each page change.
	 */
	int mStopPos = 0;
	int pageStatus = 1;
	int retry = 0;
	int pageIndex = 1;
	int totalPage = 0;
	boolean syncing = false;
	String totalNums = null;
	int retryTimes = 0;
	/**
	 * Set by page changes and refresh to stop running thumbnail loops; each new thumbnail task
	 * sets it back to false.
	 */
	boolean interrupt = false;
	boolean pageChanging = false;
	boolean isOk  = false;
	boolean clickable = false;
	boolean bitmapClear = true;
	int retryClear = 0;
	boolean thread1Running, thread2Running, thread3Running;
	boolean[] threadRunning = new boolean[]{thread1Running, thread2Running, thread3Running};
	RelativeLayout rLayout;
	
    DownloadThumbnailTask mDownloadTask;
	MyHandler mHandler = new MyHandler();
	
	List<String> pageList = new ArrayList<String>();
	boolean pageTheEnd = false;
	
	String app_local = APPS_LOCAL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		initData();
		initView();
		new SyncPagesDataTask().execute();
	}

	@Override
	protected void onDestroy() {
		if(adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	private void initData() {
		// Thumbnails are cached as files under this per-package directory, created here if absent.
		app_local = APPS_LOCAL + PACKAGE_NAME + "/";
		File app_local_path = new File(app_local); 
		if(!app_local_path .exists()) app_local_path.mkdirs();
		mAdapter = new MyAdapter();
		cateName = "top_wallpapers";
		Intent mIntent = getIntent();
		if (mIntent != null) {
			String cname = mIntent.getStringExtra("cname");
			this.setTitle(cname);
		}
		mData.clear();
		pageStatus = 1;
		retry = 0;
		retryTimes = 0;
		// The field starts at 1, but the first screen is index 0 once this runs.
		pageIndex = 0;
		totalPage = 0;
		pageTheEnd = false;
	}

	@Override
	protected void onResume() {	
		super.onResume();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SHOW_PROGRESS_DIALOG: {
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setTitle("Loading");
			pDialog.setMessage("Please Wait");
			break;
		}
		case SHOW_ALERT_DIALOG: {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage("Do you want to exit " + getString(R.string.app_name) + "?")
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									System.exit(0);
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}
	
	
	boolean checkFileExist(String name) {
		// Must build the same path as getImageLocal and download, or cached thumbnails are never
		// found.
		String fileName = app_local + name + "_thumb.dat";
		File file = new File(fileName);
		return file.exists();
	}
	
	/**
	 * Decodes a cached thumbnail; a cache file of 400 bytes or less is treated as unusable and the
	 * image is downloaded again instead.
	 */
	Bitmap getImageLocal(String thumbURL, String name) {
		Bitmap bitmap = null;
		try {
			String fileName = app_local + name + "_thumb.dat";
			File file = new File(fileName);
			FileInputStream is = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			byte[] data = null;
			
			int temp = 0, length = (int) file.length();
			if(length > 400) {
				data = newDataA(length);
				int destPos = 0, readCount;
				// Stops early when a page change sets interrupt, so a partly read buffer may then
				// be decoded.
				while ( (readCount= is.read(buffer)) != -1 && !interrupt) {
					System.arraycopy(buffer, 0, data, destPos, readCount);
					destPos += readCount;
					temp += readCount;
					// skip the padding block stored after the first 1024 bytes
					if(temp == 1024) {
						byte[] jump = newDataB();
						is.read(jump);
					}
				}		
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} else {
				bitmap = download(thumbURL, name, TYPE_WALLPAPER, 0);
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Downloads into two buffers: data holds the plain bytes and is decoded, while dataA, laid out
	 * through newData and printLength, is what gets written to the cache file.
	 */
	Bitmap download(String thumbURL, String name, String type, int retryTimes) {
		try {
			byte[] buffer = new byte[1024];
			byte[] data = null, dataA = null;
			int destPos = 0, destPosA = 0;
			// Cleared before connecting so that the length check below only passes when mTConnect
			// reports a new positive length.
			contentLength = 0;
			InputStream is = mTConnect(AtvTop.this, thumbURL, type);
			if (is != null && contentLength > 0) {
				data = new byte[contentLength];
				dataA = newData(contentLength);
				int len;
				while ( (len = is.read(buffer)) != -1 && !interrupt) {
					System.arraycopy(buffer, 0, data, destPos, len);
					destPosA = printLength(destPosA);
					System.arraycopy(buffer, 0, dataA, destPosA, len);
					destPos += len;
					destPosA += len;
				}
				is.close();
				// Only a stream read to its end of contentLength bytes is cached and decoded. An
				// interrupted or cut-short read falls through to the retry below.
				if (len == -1 && destPos == data.length) {
					String fileName = app_local + name + "_thumb.dat";  
					File file = new File(fileName);  
					try {  
					 if (!file.exists()) {  
					     file.createNewFile();  
					 }  
					 FileOutputStream fos = new FileOutputStream(file);  
					 try {
					 fos.write(dataA);
					 } finally {
					 fos.close();  
					 }
					} catch (Exception e) {
						// A failed write deletes the file, so a partial file is not later taken as
						// a cache hit.
						file.delete();
						e.printStackTrace();
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[16 * 1024];
					return BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}
			}

		} catch (Exception e) {
		}
		// Recursion gives up to four attempts in all: retryTimes 0, 1, 2 and 3 each try once, then
		// null is returned.
		if(retryTimes < 3) {
			retryTimes += 1;
			return download(thumbURL, name, type, retryTimes);
		}
		return null;
	}
	
	private void initView() {
		mGrid = (GridView) findViewById(R.id.grid);
		// Splits the height left after a 100 px allowance and three rows of tiles into three gaps;
		// at 480x800 that is (800 - 100 - 240*0.75*3) / 3 = 53 px.
		int hSpace = (int) ((screenHeight - 100 - (screenWidth / 2f) * h2w * 3) / 3f);
		mGrid.setVerticalSpacing(hSpace);
		
		mProgress = (ProgressBar) findViewById(R.id.main_progress);
		mNext = (ImageButton) findViewById(R.id.next);
		mPrev = (ImageButton) findViewById(R.id.prev);	
		mRefresh = (ImageButton) findViewById(R.id.main_refresh);

		rLayout = (RelativeLayout) findViewById(R.id.show);
		rLayout.setVisibility(View.VISIBLE);

		RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottom);
		ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
		final Drawable btmDrawable = getResources().getDrawable(R.drawable.btm); 
		// Sizes the bottom bar to the btm drawable scaled to screen width, plus 10 px; a 320x60
		// drawable on a 480 px screen gives 90 + 10 = 100.
		layoutParams.height = Math.round(((float)screenWidth/btmDrawable.getIntrinsicWidth()) 
				* btmDrawable.getIntrinsicHeight())+10;
		bottomLayout.setLayoutParams(layoutParams);
		
		mGrid.setAdapter(mAdapter);
		
		mGrid.setOnItemClickListener(mOnItemClickListener);
		mNext.setOnClickListener(mOnClickListener);
		mPrev.setOnClickListener(mOnClickListener);
		mRefresh.setOnClickListener(mOnClickListener);
		updateView();
	}
	
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
			if (mData != null) {
				int size = mData.size();
				// indexNum is the offset of the current screen inside mData, set by the thumbnail
				// task, so position maps to the wall shown in that cell.
				if (mData != null && size > 0 && size > (indexNum + position)) {

					Wall wall = mData.get(indexNum + position);
					
					String url = wall.big;
					
					if (url != null) {
						Intent intent = new Intent();
						intent.setClass(AtvTop.this, AtvImage.class);
						intent.putExtra("link", url);
						intent.putExtra("type", TYPE_WALLPAPER);
						startActivity(intent);
					}
				}
			}
		}
	};	

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.prev: {
				if (clickable && pageIndex != 0) {
					// Going back drops references only; going forward, below, also recycles the
					// bitmaps.
					for (int i = 0; i < mImageData.length; i++) {
						mImageData[i] = null;
					}
					mAdapter.notifyDataSetChanged();
					
					pageIndex --;
					rLayout.setVisibility(View.GONE);
					mHandler.msg_showAd();
					updateView();
					// Stops the previous page's thumbnail loops; pageChanging makes the next task
					// reset mStopPos.
					interrupt = true;
					mStopPos = 0;
					pageChanging = true;	
					mRefresh.setVisibility(View.GONE);
					
					if (pageIndex % LOAD_REMOTE_EVERY_PAGE == 17) {
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute();
					} else if ((pageIndex % 6) == 5){					
						new DownloadPage().execute();
						
					} else {
						new DownloadThumbnailTask().execute(1);
						new DownloadThumbnailTask().execute(2);
						new DownloadThumbnailTask().execute(3);
					}
				}
				
				break;
			}
			case R.id.next: {
				if (clickable) {
					for (int i = 0; i < mImageData.length; i++) {
						if(mImageData[i] != null) {
							mImageData[i].recycle();
							mImageData[i] = null;
						}
					}
					mAdapter.notifyDataSetChanged();
					
					
					pageIndex ++;
					rLayout.setVisibility(View.GONE);
					mHandler.msg_showAd();
					updateView();
					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);
			
					// Each page entry covers six screens and each remote sync covers
					// LOAD_REMOTE_EVERY_PAGE screens. Crossing a sync boundary refetches the list,
					// crossing a six-screen boundary (e.g. 5 -> 6) reloads data, and otherwise
					// only thumbnails reload.
					if (pageIndex % LOAD_REMOTE_EVERY_PAGE == 0) {
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute();
					} else if (pageIndex % 6 == 0){					
						new DownloadPage().execute();
					} else {
						new DownloadThumbnailTask().execute(1);
						new DownloadThumbnailTask().execute(2);
						new DownloadThumbnailTask().execute(3);
					}
				}
				
				break;
			}
			case R.id.main_refresh: {				
				interrupt = true;
				mStopPos = 0;
				pageChanging = true;
				updateView();
				new SyncPagesDataTask().execute();
				mRefresh.setVisibility(View.GONE);
				break;
			}
			} 
		}
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, so while a sync runs it does nothing at all.
		boolean used = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {	
			if(!syncing) showDialog(SHOW_ALERT_DIALOG);
			break;
		}
		default: {
			used = super.onKeyDown(keyCode, event);
			break;
		}
		}
		return used;
	}
	
	private void updateView() {
		retry = 0;
		if (pageIndex == 0) {
			mPrev.setVisibility(View.GONE);
		} else {
			mPrev.setVisibility(View.VISIBLE);
		}

		// With totalPage still 0 before the first sync, any index hides next.
		if (pageIndex >= (totalPage - 1)) {
			mNext.setVisibility(View.GONE);
		} else {
			mNext.setVisibility(View.VISIBLE);
		}
		
		if(clickable) {
			mPrev.setClickable(true);
			mNext.setClickable(true);
		}else {
			mPrev.setClickable(false);
			mNext.setClickable(false);
		}
	}

	private int getSize() {
		int size = 0;
		if (mImageData != null) {
			size = mImageData.length;
		}
		return size;
	}

	private Bitmap getBitmap(int pos) {
		if (mImageData != null && pos >= 0 && pos < mImageData.length) {
			return mImageData[pos];
		}
		return null;
	}

	class MyHandler extends Handler {
		static final int MSG_UPDATEVIEW = 0x1;
		static final int MSG_SHOWAD = 0x2;
		static final int MSG_SHOWTOAST = 0x3;
		void msg_updateView() {
			sendEmptyMessage(MSG_UPDATEVIEW);
		}
		
		void msg_showAd() {
			// Shows the layout after a random delay from 500 to 3499 ms, because Math.random() *
			// 3000 is below 3000.
			sendEmptyMessageDelayed(MSG_SHOWAD, (int)(Math.random() * 3000) + 500);
		}
		
		void msg_showToast(String txt) {
			Message msg = new Message();
			msg.what = MSG_SHOWTOAST;
			Bundle data = new Bundle();
			data.putString("text", txt);
			msg.setData(data);
			sendMessage(msg);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_UPDATEVIEW: {
				updateView();
				break;
			}
			case MSG_SHOWAD: {
				rLayout.setVisibility(View.VISIBLE);
				break;
			}
			case MSG_SHOWTOAST: {
				Bundle data = msg.getData();
				if(data != null) {
					String txt = data.getString("text");
					Toast.makeText(AtvTop.this, txt, Toast.LENGTH_LONG).show();
				}
				break;
			}
			}
			super.handleMessage(msg);
		}
	}

	class SyncPagesDataTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(SHOW_PROGRESS_DIALOG);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog(SHOW_PROGRESS_DIALOG);
			if (result) {
				if(totalNums != null) {
					retryTimes = 0;
					// Rounds up to whole screens: 125 items with pageNum 6 gives 20 + 1 = 21
					// pages.
					int mTotalNums = Integer.parseInt(totalNums);
					if ((mTotalNums % pageNum) == 0) {
						totalPage = mTotalNums / pageNum;
					} else {
						totalPage = mTotalNums / pageNum + 1;
					}
					new DownloadPage().execute();
					
				}	
			} else {
				// Up to five automatic re-syncs, then the refresh button is shown for a manual
				// retry.
				if(retryTimes < 5) {
					retryTimes++;
					new SyncPagesDataTask().execute();
				} else {
					retryTimes = 0;
					Toast.makeText(AtvTop.this, "Loading data failed.Please check the network is enable.", Toast.LENGTH_LONG).show();
					mRefresh.setVisibility(View.VISIBLE);
					
				}
				
			}
			// Clearing this re-enables the exit dialog on back.
			syncing = false;

			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			syncing = true;
			// The sync index counts blocks of LOAD_REMOTE_EVERY_PAGE screens, so every screen in
			// one block shares a single page list.
			int bigPage = pageIndex / LOAD_REMOTE_EVERY_PAGE;
			String sBigPage = Integer.toString(bigPage);			
			
			pageList = getAllPages(AtvTop.this, cateName + "/", sBigPage, "AtvTop");
			return pageList != null;
		}

	}
	
	class DownloadPage extends AsyncTask<Integer, Integer, Boolean> {
		boolean theLastPage = false;

		@Override
		protected void onPreExecute() {
			showDialog(SHOW_PROGRESS_DIALOG);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog(SHOW_PROGRESS_DIALOG);		
			if (result) {
				mAdapter.notifyDataSetChanged();
				new DownloadThumbnailTask().execute(1);
				new DownloadThumbnailTask().execute(2);
				new DownloadThumbnailTask().execute(3);
				clickable = true;
				updateView();
			} else {
				Toast.makeText(AtvTop.this, "Loading data failed.Please check the network is enable.", Toast.LENGTH_LONG).show();
				
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Chooses the page entry within the current sync block, six screens per entry; mData
			// is replaced by that entry's walls.
			int bigPage = (pageIndex % LOAD_REMOTE_EVERY_PAGE) / 6;
			if (pageList != null && pageList.size() > 0 && pageList.size() > bigPage) {
				String page = pageList.get(bigPage);	
				mData = getPageData(AtvTop.this, page);
				if (mData != null && mData.size() > 0) {
					return true;
					}
				}

			return false;
		}

	}

	class DownloadThumbnailTask extends AsyncTask<Integer, Bitmap, Boolean> {
		int curPos = 0;
		int threadID = 0;
		/**
		 * Captured when the task is created, so a bitmap finished after the user has paged away is
		 * not stored.
		 */
		int page = pageIndex;

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			mAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			threadRunning[threadID] = false;
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Callers pass 1, 2 and 3, giving thread ids 0 to 2; each handles two slots from
			// beginPos, so the three tasks cover slots 0-1, 2-3 and 4-5.
			threadID = params[0] - 1;
			threadRunning[threadID] = true;
			
			int beginPos = threadID * 2;
			interrupt = false;
			if (mData != null && beginPos <= 4) {
				if(pageChanging) {
					pageChanging = false;
					mStopPos = 0;
				}
				// The current screen's offset inside mData; with pageNum 6, pageIndex 8 gives (8 %
				// 6) * 6 = 12, so walls 12 to 17 are loaded.
				indexNum = (pageIndex % 6) * pageNum;
				for (int i = beginPos; !interrupt && i < beginPos + 2; i++) {								
					Bitmap bitmap = null;
					if ((indexNum + i) < mData.size()) {
						Wall wall = mData.get(indexNum + i);
						
						// The cache name is the last path segment of the thumb URL without "%" or
						// its extension, prefixed with the category: ".../b12.jpg" in
						// top_wallpapers becomes "top_wallpapersb12".
						String name = wall.thumb;
						name = name.replace("%", "");
						
						String thumbURL = wall.thumb;
						thumbURL = thumbURL.replace("%", "");
						int start = name.lastIndexOf("/");
						if(start != -1) name = name.substring(start+1);
						int end = name.lastIndexOf(".");
						if(end != -1) name = name.substring(0, end);
						String mCateName = cateName.replace("/", "");
						name = mCateName + name;

						
						start = thumbURL.lastIndexOf("/");
						if(start != -1) thumbURL = thumbURL.substring(start+1);
						if(name != null) {
							try {
								if(checkFileExist(name)) {
									bitmap = getImageLocal(thumbURL, name);
								} else {
									bitmap = download(thumbURL, name, cateName, 0);
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
							mStopPos = i + 1;
							
							if (bitmap == null) {
								// fail
								bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.error_ss);
							}
							
							if(!interrupt && page == pageIndex) {
								curPos = i;
								int width = screenWidth/2;
								int orgWidth = bitmap.getWidth();
								int orgHeight = bitmap.getHeight();
								int mX = 0, mY = 0, toWidth = width, toHeight = 0;
								float sx = 1.0f, sy = 1.0f; 
								// Fits the image to a half-screen-wide 4:3 tile. A wide image is
								// cropped around its centre at scale 1; at a 240 px target,
								// 300x250 gives a 240x180 crop offset 30, 35. A narrower image is
								// scaled up to the width instead.
								if(orgWidth - toWidth > 0) 
									mX = (orgWidth - toWidth) / 2;
								else {
									sy = sx = (float)toWidth / orgWidth;
									toWidth = orgWidth;
								}
								toHeight = (int)(toWidth * h2w);
								if(orgHeight - toHeight > 0)
									mY = (orgHeight - toHeight) / 2;
								else {
									// A short image is stretched vertically: 200x100 gets sx 1.2
									// and sy 1.2 * 150 / 100 = 1.8, which gives 240x180.
									sy = sx * toHeight / orgHeight;
									toHeight = orgHeight;
								}

								Matrix matrix = new Matrix(); 
								matrix.postScale(sx, sy);
								bitmap = Bitmap.createBitmap(bitmap, mX, mY, toWidth, toHeight, matrix, true);
								
								mImageData[curPos] = bitmap;
								// Each finished slot triggers onProgressUpdate, which refreshes
								// the grid on the UI thread.
								publishProgress(mImageData[curPos]);
							} 
						} 
					} 
				}
			} 
			return true;
		}
	}

	class MyAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView mImage;
			ProgressBar mProgress;
			TextView mText;
		}

		@Override
		public int getCount() {
			// The count is the fixed slot count, not mData's size, so empty slots show the wait
			// image.
			return getSize();
		}

		@Override
		public Object getItem(int position) {
			return getBitmap(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(AtvTop.this).inflate(
						R.layout.grid_img, null);
				
				viewHolder = new ViewHolder();
				viewHolder.mImage = (ImageView) convertView.findViewById(R.id.thumb_img);
				viewHolder.mText = (TextView) convertView.findViewById(R.id.thumb_title);
				convertView.setTag(viewHolder);
				
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (viewHolder != null) {
				Bitmap bitmap = getBitmap(position);
				if (bitmap != null) {
					viewHolder.mImage.setImageBitmap(bitmap);
					
					ImageView overlay = (ImageView) convertView.findViewById(R.id.k);
					ViewGroup.LayoutParams params = overlay.getLayoutParams();
					// The 0.009375 factor is 3 / 320, so the margin is GRID_MARGIN_LEFT scaled
					// from a 320 px screen; at 480 px it is 4.5 px, truncated with the width.
					params.width = (int)(bitmap.getWidth() - (screenWidth * 0.009375f));
					params.height = bitmap.getHeight();
					overlay.setLayoutParams(params);
					overlay.setVisibility(View.VISIBLE);
					
				}else {
					// Slots not loaded yet get a placeholder sized like a finished tile, so the
					// grid layout does not jump when the thumbnail arrives.
					viewHolder.mImage.setImageResource(R.drawable.wait);
					
					ViewGroup.LayoutParams params = viewHolder.mImage.getLayoutParams();
					params.width = (int)((screenWidth / 2) - (screenWidth * 0.009375f));
					params.height = (int)((screenWidth / 2f) * h2w);
					viewHolder.mImage.setLayoutParams(params);
				}
			}
			return convertView;
		}
	}
}
