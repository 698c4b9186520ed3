/*
 * Shows a paged grid of wallpaper thumbnails, fetching entry lists and images over the network and
 * caching thumbnails on disk. onCreate resets state and views, then SyncPagesDataTask fetches the
 * page list. On success, DownloadPage loads the wall entries for the current group of pages into
 * mData. Three DownloadThumbnailTask instances then fill two slots each of mImageData, which
 * MyAdapter draws. The next and prev buttons change pageIndex, clear the slots, set interrupt and
 * start whichever load the new index needs. Fields such as pageIndex, interrupt, pageChanging and
 * mStopPos are read and written by both the UI thread and background tasks.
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

public class AtvLatest extends AtvBase{
	static final int SHOW_PROGRESS_DIALOG = 21;
	static final int SHOW_ALERT_DIALOG = 22;
	static final int NORMAL_SCREEN_WIDTH = 320;
	static final int GRID_MARGIN_LEFT=3;
	static final float h2w = 0.75f;
	
	ProgressBar mProgress;
	GridView mGrid;
	ImageButton mNext, mPrev, mRefresh;

	RelativeLayout rLayout;
	MyAdapter mAdapter;
	DownloadThumbnailTask mDownloadTask;
	List<Wall> mData = new ArrayList<Wall>();
	/**
	 * One slot per grid cell of the current page. MyAdapter always reports this length as its
	 * count, so empty slots still show a waiting image.
	 */
	Bitmap[] mImageData = new Bitmap[pageNum];

	String cateName = "";
	int mStopPos = 0;

	int pageStatus = 1;
	int retry = 0;
	int pageIndex = 1;
	int totalPage = 0;
	boolean syncing = false;
	String totalNums = null;
	int retryTimes = 0;
	boolean interrupt = false;
	boolean pageChanging = false;
	boolean isOk = false;
	boolean clickable = false;
	boolean bitmapClear = true;
	int retryClear = 0;

	boolean thread1Running = false;
	boolean thread2Running = false;
	boolean thread3Running = false;

	/**
	 * The array holds copies of the three flags' values when it is built. DownloadThumbnailTask
	 * writes only to this array, indexed by its threadID of 0 to 2.
	 */
	boolean[] threadRunning = { thread1Running, thread2Running, thread3Running };

	MyHandler mHandler = new MyHandler();
	List<String> pageList = new ArrayList<String>();
	boolean pageTheEnd = false;


	String app_local=APPS_LOCAL;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
	    adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
        
        layout.addView(adView);
        adView.loadAd(new AdRequest());
        

		// initData must run first, because initView installs mAdapter, which initData creates. Its
		// closing updateView also reads the pageIndex and totalPage values that initData resets.
		initData();
		initView();		
		new SyncPagesDataTask().execute();
	}

	 private AdView adView;
	
	 @Override
	    protected void onDestroy() {
	        if (adView != null) {
	            adView.destroy();
	        }
	        super.onDestroy();
	    }
	 
	private void initData() {
		// The cache directory is per package. Thumbnails are stored there as name + "_thumb.dat",
		// and checkFileExist, getImageLocal and download all build that same path.
		app_local=APPS_LOCAL + PACKAGE_NAME + "/";
		File app_local_path=new File(app_local);
		if(!app_local_path.exists()){
			app_local_path.mkdirs();
		}
		mAdapter = new MyAdapter();

		cateName = "latest_wallpapers";
		Intent mIntent = getIntent();
		if (mIntent != null) {
			String cname = mIntent.getStringExtra("cname");

			setTitle(cname);
		}
		mData.clear();
		
		pageStatus = 1;
		retry = 0;
		retryTimes = 0;
		// This overrides the field's initial value of 1, so paging starts at index 0, and prev
		// stays hidden on the first screen.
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
		Dialog dialog;
		switch (id) {
		case SHOW_PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setTitle("Loading");
			progressDialog.setMessage("Please Wait");
			break;
		case SHOW_ALERT_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage("Do you want to exit "+getString(R.string.app_name)+"?")
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Ends the whole process rather than only finishing the
									// activity.
									System.exit(0);
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	boolean checkFileExist(String name){		
		String fileName=app_local+name+"_thumb.dat";		
		File file=new File(fileName);
		return file.exists();
	}
	
	Bitmap getImageLocal(String thumbURL, String name) {
		Bitmap bitmap = null;
		try {
			String fileName=app_local+name+"_thumb.dat";			
			File file=new File(fileName);
			FileInputStream is = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int length = 0;
			int destPos = 0;
			length = (int) file.length();
			// Files of 400 bytes or less are not decoded; the thumbnail is fetched again with
			// download instead. A missing file throws in the FileInputStream constructor, and the
			// method then returns null.
			if (length > 400) {
				byte[] data = newDataA(length);
				while ((length = is.read(buffer)) != -1 && (!interrupt)) {
					System.arraycopy(buffer, 0, data, destPos, length);
					destPos += length;
					// When exactly 1024 bytes have been copied, one extra read fills the array
					// from newDataB. Those bytes are consumed from the stream but never copied
					// into data.
					if (destPos == 1024) {
						byte[] jump = newDataB();
						is.read(jump);
					}
				}
				is.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];

				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
				return bitmap;
			} else {
				is.close();
				bitmap = download(thumbURL, name, TYPE_WALLPAPER, 0);
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	Bitmap download(String thumbURL, String name, String type, int retryTimes) {
		try {
			contentLength = 0;
			InputStream is = mTConnect(this, thumbURL,type);
			// contentLength is reset before connecting, so the copy loop runs only when the
			// connect call leaves a positive length and a non-null stream.
			if (is != null && contentLength > 0) {			
				byte[] buffer = new byte[1024], data;
				int length = 0;
				int destPos = 0, destPosA = 0;
				data = new byte[contentLength];
				// Two buffers are filled from each chunk. data holds the bytes as received and is
				// what gets decoded, while dataA is written at offsets shifted by printLength and
				// is what goes to the cache file.
				byte[] dataA = newData(contentLength);
				while ((length = is.read(buffer)) != -1 && (!interrupt)) {
					System.arraycopy(buffer, 0, data, destPos, length);
					destPosA = printLength(destPosA);
					System.arraycopy(buffer, 0, dataA, destPosA, length);
					destPos += length;
					destPosA += length;
				}
				is.close();
				// If the loop stopped because interrupt was set, length is not -1. Nothing is
				// cached or decoded then, nor when the stream ended short of contentLength, and
				// control falls through to the retry.
				if(length==-1 && destPos==data.length){
					String fileName=app_local+name+"_thumb.dat";					
					File file=new File(fileName);		
					try{				
						if(!file.exists()){
							file.createNewFile();	
						}
						FileOutputStream fos=new FileOutputStream(file);
						try{
						fos.write(dataA);
						}finally{
						fos.close();
						}
					}catch (Exception e) {
						file.delete();
						e.printStackTrace();
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[16 * 1024];
					return BitmapFactory.decodeByteArray(data, 0, data.length,
							options);
				}
			}			
		} catch (Exception e) {
		}
		// Exceptions are swallowed and lead here too. A first call with retryTimes 0 makes
		// attempts with 0, 1, 2 and 3, four in total, before returning null.
		return retryTimes < 3 ? download(thumbURL,name, type,retryTimes + 1) : null;
	}

	private void initView() {

		mGrid = (GridView) findViewById(R.id.grid);
		// The spacing splits the leftover height among three rows of half-width cells. For a
		// 320x480 screen, the cells take 160*0.75*3 = 360, so (480-100-360)/3 gives 6 pixels.
		int hSpace=(int)((screenHeight-100-screenWidth/2f*h2w*3)/3);
		mGrid.setVerticalSpacing(hSpace );
		mProgress = (ProgressBar) findViewById(R.id.main_progress);
		mNext = (ImageButton) findViewById(R.id.next);
		mPrev = (ImageButton) findViewById(R.id.prev);
		mRefresh = (ImageButton) findViewById(R.id.main_refresh);
		rLayout = (RelativeLayout) findViewById(R.id.show);
		rLayout.setVisibility(View.VISIBLE);
		
		RelativeLayout bottomLayout=(RelativeLayout)findViewById(R.id.bottom);
		ViewGroup.LayoutParams layoutParams=bottomLayout.getLayoutParams();
		Drawable btmDrawable=getResources().getDrawable(R.drawable.btm);	
		// The bottom bar's height is scaled to the full screen width, plus 10. A 320x50 drawable
		// on a 480-wide screen gives round(50*1.5)+10 = 85.
		layoutParams.height=Math.round(btmDrawable.getIntrinsicHeight()*((float)screenWidth/btmDrawable.getIntrinsicWidth()))+10;
		bottomLayout.setLayoutParams(layoutParams);		

		mGrid.setAdapter(mAdapter);		
		mGrid.setOnItemClickListener(mOnItemClickListener);		
		mNext.setOnClickListener(mOnClickListener);
		mPrev.setOnClickListener(mOnClickListener);
		mRefresh.setOnClickListener(mOnClickListener);
		
		updateView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean status = false;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Back is always consumed. The exit dialog appears only while no page-list sync is
			// running, so during a sync the key does nothing.
			if(!syncing){
				showDialog(SHOW_ALERT_DIALOG);		
			}
			status = true;
			break;
		default:
			status = super.onKeyDown(keyCode, event);
			break;
		}
		return status;
	}

	private void updateView() {
		retry = 0;
		if (pageIndex == 0) {
			mPrev.setVisibility(View.GONE);
		} else {
			mPrev.setVisibility(View.VISIBLE);
		}

		// Before any sync, totalPage is 0, so the test is pageIndex >= -1 and next stays hidden
		// until the total is known.
		if (pageIndex >= totalPage - 1) {
			mNext.setVisibility(View.GONE);
		} else {
			mNext.setVisibility(View.VISIBLE);
		}

		if (clickable) {
			mPrev.setClickable(true);
			mNext.setClickable(true);
		} else {
			mPrev.setClickable(false);
			mNext.setClickable(false);
		}
	
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {
			if (mData != null) {
				int size = mData.size();
				// position is relative to the visible page, so indexNum, set by the thumbnail
				// tasks, shifts it into mData. Taps on cells beyond the loaded entries are
				// ignored.
				if (mData != null && size > 0&& size > indexNum + position) {
					Wall wall = mData.get(indexNum + position);
					String url = wall.big;
					if (url != null) {
						Intent intent = new Intent();
						intent.setClass(AtvLatest.this, AtvImage.class);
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
			case R.id.main_refresh:
				// interrupt stops running thumbnail tasks from storing more results. pageChanging
				// makes the next thumbnail task to start reset mStopPos.
				interrupt = true;
				mStopPos = 0;
				pageChanging = true;
				updateView();
				new SyncPagesDataTask().execute();
				mRefresh.setVisibility(View.GONE);
				break;
			case R.id.prev:				
				if (clickable && pageIndex != 0) {
					for (int i = 0; i < mImageData.length; i++) {
						mImageData[i] = null;
					}
					mAdapter.notifyDataSetChanged();
					
					pageIndex--;
					rLayout.setVisibility(View.GONE);
					mHandler.msg_showAd();
					updateView();

					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);
					// Moving back, the %6==5 test is the mirror of next's %6==0. For example,
					// stepping from index 6 to 5 enters the previous group of six, whose entries
					// DownloadPage must fetch again.
					if(pageIndex%LOAD_REMOTE_EVERY_PAGE==17){
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute();
						
					}else if(pageIndex%6==5){
						new DownloadPage().execute();						
					}else{
						new DownloadThumbnailTask().execute(1);
						new DownloadThumbnailTask().execute(2);
						new DownloadThumbnailTask().execute(3);
					}						
				}
				break;
			case R.id.next:
				if (clickable) {
					// Unlike prev, this path recycles each bitmap before dropping it.
					for (int i = 0; i < mImageData.length; i++) {
						if (mImageData[i] != null) {
							mImageData[i].recycle();
							mImageData[i] = null;
						}
					}
					mAdapter.notifyDataSetChanged();
					
					pageIndex++;
					rLayout.setVisibility(View.GONE);
					mHandler.msg_showAd();
					updateView();
										
					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);
					// Moving forward, a multiple of LOAD_REMOTE_EVERY_PAGE starts a fresh
					// page-list sync and disables paging until it ends. A multiple of 6 starts
					// loading the next data page. Any other index only loads thumbnails from the
					// mData already held.
					if(pageIndex%LOAD_REMOTE_EVERY_PAGE==0){
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute();
						
					}else if(pageIndex%6==0){
						new DownloadPage().execute();						
					}else{
						new DownloadThumbnailTask().execute(1); 
						new DownloadThumbnailTask().execute(2);
						new DownloadThumbnailTask().execute(3);
					}					
				}
				break;
			}
		}
	};

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
				convertView = LayoutInflater.from(AtvLatest.this).inflate(
						R.layout.grid_img, null);
				viewHolder = new ViewHolder();
				viewHolder.mImage = (ImageView) convertView
						.findViewById(R.id.thumb_img);
				viewHolder.mText = (TextView) convertView
						.findViewById(R.id.thumb_title);				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (viewHolder != null) {
				Bitmap bitmap = getBitmap(position);
				// A loaded cell also resizes and shows the extra view from the layout: bitmap
				// width less screenWidth*0.009375 by bitmap height.
				if (bitmap != null) {
					viewHolder.mImage.setImageBitmap(bitmap);
					ImageView k=(ImageView)convertView.findViewById(R.id.k);					
					
					ViewGroup.LayoutParams params=k.getLayoutParams();
					params.width=(int)(bitmap.getWidth()-screenWidth*0.009375f);
					params.height=bitmap.getHeight();
					k.setLayoutParams(params);
					k.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mImage.setImageResource(R.drawable.wait);
					ViewGroup.LayoutParams params = viewHolder.mImage.getLayoutParams();
					// An empty cell is sized like a finished thumbnail. On a 320-wide screen, the
					// width is 160-3 = 157 and the height is 160*0.75 = 120.
					params.width = (int) (screenWidth / 2-screenWidth * 0.009375f);
					params.height = (int) (screenWidth / 2f * h2w);
					viewHolder.mImage.setLayoutParams(params);
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView mImage;
			ProgressBar mProgress;
			TextView mText;
		}
	}

	private int getSize() {

		return mImageData != null ? mImageData.length : 0;
	}

	private Bitmap getBitmap(int pos) {
		return mImageData != null && pos >= 0 && pos < mImageData.length ? mImageData[pos]
				: null;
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
			}else{
				Toast.makeText(AtvLatest.this, "Loading data failed.Please check the network is enable.", Toast.LENGTH_LONG)
				.show();				
			}				
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			// Each fetched data page serves six grid pages. If LOAD_REMOTE_EVERY_PAGE were 18,
			// pageIndex 13 would give (13%18)/6 = 2, the third entry of pageList.
			int bigPage = (pageIndex % LOAD_REMOTE_EVERY_PAGE) / 6;
			if (pageList != null && pageList.size() > 0&& pageList.size() > bigPage) {
				String page = pageList.get(bigPage);
				// mData is replaced, not appended to, so it only ever holds the entries of one
				// group of six pages.
				mData = getPageData(AtvLatest.this, page);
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
		 * The task captures pageIndex when it is created on the UI thread. Results are stored only
		 * if the user is still on that page when each thumbnail finishes.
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
			threadID = params[0]-1;
			threadRunning[threadID] = true;

			// each of the three tasks loads two of the six thumbnails on a page
			int beginPos=threadID * 2;

			// The click handlers set interrupt just before starting new tasks; each task clears it
			// again when it begins, so a task only fills slots while pageIndex is still its page.
			interrupt = false;
			if (mData != null && beginPos <= 4) {
				if (pageChanging) {
					// Only the first task to start after a page change resets mStopPos; the flag
					// is cleared here, so the other tasks skip this.
					pageChanging = false;
					mStopPos = 0;
				}								
					// The visible page's slots map into mData by its position within its group of
					// six. If pageNum were 6, pageIndex 8 would give 2*6 = 12, so slots 0 to 5
					// read entries 12 to 17.
					indexNum = (pageIndex % 6) * pageNum;			
					
				for (int i=beginPos;!interrupt&&i<beginPos+2;i++) {	
					
					Bitmap bitmap = null;
					if (indexNum+i < mData.size()) {
						Wall wall=mData.get(indexNum + i);
						String name=wall.thumb;
						// The cache name and the request name come from the same thumb path. For
						// "a/b/img%201.jpg", the name becomes "latest_wallpapersimg201" and
						// thumbURL becomes "img201.jpg".
						name=name.replace("%", "");
						String thumbURL = wall.thumb;
						thumbURL=thumbURL.replace("%", "");
						int start = name.lastIndexOf("/");
						if (start != -1)
							name = name.substring(start + 1);
						int end = name.lastIndexOf(".");
						if (end != -1)
							name = name.substring(0, end);
						String mCateName=cateName.replace("/", "");
						name = mCateName+name;
						
						start = thumbURL.lastIndexOf("/");					
						if (start != -1)
							thumbURL = thumbURL.substring(start + 1);
					
						if (name != null) {
							try {								
								if (checkFileExist(name)) {
									bitmap = getImageLocal(thumbURL,name);
								} else {
									bitmap = download(thumbURL,name, cateName, 0);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							mStopPos = i + 1;
							// A failed load still fills the slot, with the error image, so a cell
							// never stays on the waiting image once its turn has passed.
							if (bitmap == null) {
								bitmap = BitmapFactory.decodeResource(
										getResources(), R.drawable.error_ss);
							}
							if (!interrupt && page == pageIndex) {
								curPos = i;
								int width = screenWidth / 2, height;
								int orgWidth = bitmap.getWidth();
								int orgHeight = bitmap.getHeight();
								int mX = 0, mY = 0;
								float sx = 1, sy = 1;
								// The image is cropped to a centered box of half the screen width
								// at h2w height, or scaled up when it is smaller. With width 240,
								// a 300x200 image is cropped from (30,10) to 240x180. A 200x100
								// image gets sx 1.2 and sy 1.2*150/100 = 1.8, so it becomes
								// 240x180.
								if (orgWidth - width > 0) {
									mX = (orgWidth - width) / 2;
								} else {
									sy = sx = (float) width / orgWidth;
									width = orgWidth;
								}
								height = (int) (width * h2w);
								if (orgHeight - height > 0) {
									mY = (orgHeight - height) / 2;
								} else {
									sy = sx * height / orgHeight;
									height = orgHeight;
								}
								Matrix matrix = new Matrix();
								matrix.postScale(sx, sy);
														
								bitmap = Bitmap.createBitmap(bitmap, mX, mY,
										width, height, matrix, true);
								mImageData[curPos] = bitmap;
								// onProgressUpdate runs on the UI thread, so each stored thumbnail
								// triggers a redraw of the grid.
								publishProgress(bitmap);
							}
						}
					}
				}
			}					
			return true;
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
				if (totalNums != null) {
					retryTimes = 0;
					// The total count is rounded up to whole pages. If pageNum were 6, a total of
					// 25 would give 25/6+1 = 5 pages.
					int mTotalNums = Integer.parseInt(totalNums);
					if (mTotalNums % pageNum == 0) {
						totalPage = mTotalNums / pageNum;
					} else {
						totalPage = mTotalNums / pageNum + 1;
					}					
					new DownloadPage().execute();
				}
			} else {
					// A failed sync starts a new task up to five more times. After that, the
					// counter resets, a toast appears, and the refresh button becomes visible so
					// the user can start again.
					if (retryTimes < 5) {
						retryTimes++;
						new SyncPagesDataTask().execute();
					} else {
						retryTimes = 0;						
						Toast.makeText(AtvLatest.this, "Loading data failed.Please check the network is enable.", Toast.LENGTH_LONG)
						.show();					
						mRefresh.setVisibility(View.VISIBLE);						
					}				
			}
			syncing = false;
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// syncing blocks the exit dialog. It is set in the background step and cleared in
			// onPostExecute, so it stays true for the whole sync, including between retries.
			syncing = true;
			// The page list is fetched in blocks, and each block covers LOAD_REMOTE_EVERY_PAGE
			// grid pages.
			int bigPage = pageIndex / LOAD_REMOTE_EVERY_PAGE;
			String sBigPage = Integer.toString(bigPage);
			pageList = getAllPages(AtvLatest.this, cateName + "/", sBigPage,
					"AtvLatest");
			
			if (pageList != null) {
				return true;
			}
			return false;
		}
	}

	class MyHandler extends Handler {

		final static int MSG_UPDATEVIEW = 1;
		final static int MSG_SHOWAD = 2;
		final static int MSG_SHOWTOAST = 3;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATEVIEW:
				updateView();
				break;
			case MSG_SHOWAD:
				rLayout.setVisibility(View.VISIBLE);
				break;
			case MSG_SHOWTOAST:
				Bundle data = msg.getData();
				if (data != null) {
					String txt = data.getString("text");
					Toast.makeText(AtvLatest.this, txt, Toast.LENGTH_LONG).show();
				}
				break;
			}
			super.handleMessage(msg);
		}

		void msg_updateView() {
			sendEmptyMessage(MSG_UPDATEVIEW);
		}

		void msg_showAd() {
			// Math.random()*3000 truncates to between 0 and 2999, so the layout reappears after
			// 500 to 3499 ms.
			sendEmptyMessageDelayed(MSG_SHOWAD, (int) (Math.random() * 3000) + 500);
		}

		void msg_showToast(String txt) {
			Message msg = new Message();
			msg.what = MSG_SHOWTOAST;
			Bundle data = new Bundle();

			data.putString("text", txt);
			msg.setData(data);
			sendMessage(msg);
		}
	}
}
