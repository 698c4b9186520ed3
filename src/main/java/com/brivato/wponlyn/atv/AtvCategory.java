/*
 * Shows one category's wallpapers as a paged grid of thumbnails, with previous, next and refresh
 * buttons and a banner ad. On start, and whenever paging crosses into a new remote block,
 * SyncPagesDataTask fetches the block's sub-page list and total count. DownloadPage then loads one
 * sub-page of Wall entries into mData, and three DownloadThumbnailTasks each fill two slots of
 * mImageData from a local cache file or the network. The tasks share pageIndex, mData, mImageData,
 * indexNum and the interrupt flag with the button handlers, which set interrupt to stop loops
 * still working on the old page. MyAdapter draws mImageData, and tapping a cell opens AtvImage
 * with the full-size link.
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
import com.brivato.wponlyn.GlobalValue;
import com.brivato.wponlyn.R;
import com.brivato.wponlyn.Wall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AtvCategory extends AtvBase{
	GridView mGrid;
	MyAdapter mAdapter;
	/**
	 * Wall entries for the current group of pages, replaced by DownloadPage; a page's entries
	 * start at indexNum.
	 */
	List<Wall> mData = new ArrayList<Wall>();
	/**
	 * One scaled thumbnail per grid cell of the page on screen, and a null slot is drawn as the
	 * wait placeholder. The adapter's count is this array's length, so the grid always shows
	 * pageNum cells.
	 */
	Bitmap[] mImageData = new Bitmap[pageNum];
	ProgressBar mProgress;
	String cateName = "";
	/**
	 * Index after the last slot a thumbnail task finished; reset to 0 on every page change or
	 * refresh.
	 */
	int mStopPos = 0;
	int pageStatus = 1;
	int retry = 0;
	private AdView adView;
	/**
	 * Zero-based page on screen; initData sets it to 0 before any task reads it.
	 */
	int pageIndex = 1;
	/**
	 * Stays 0 until SyncPagesDataTask computes it, which keeps the next button hidden.
	 */
	int totalPage = 0;
	boolean syncing = false;
	/**
	 * Total wallpaper count as a decimal string, parsed with Integer.parseInt after a successful
	 * sync.
	 */
	String totalNums = null;
	/**
	 * Counts consecutive failed syncs; cleared on success or after the fifth retry.
	 */
	int retryTimes = 0;
	/**
	 * Shared stop flag: set by the buttons so running thumbnail and download loops end, and
	 * cleared again by each new DownloadThumbnailTask.
	 */
	boolean interrupt = false;
	static final int SHOW_PROGRESS_DIALOG = 51;
	static final int SHOW_ALERT_DIALOG = 52;
	/**
	 * Set on a page change so the first thumbnail task that starts afterwards resets mStopPos.
	 */
	boolean pageChanging = false;
	boolean isOk =false;
	/**
	 * Page buttons react only once a page of data has been loaded; cleared while a new block is
	 * synced.
	 */
	boolean clickable = false;
	ImageButton mNext;
	ImageButton mPrev;
	ImageButton mRefresh;
	boolean bitmapClear = true;
	int retryClear = 0;
	final static int GRID_MARGIN_LEFT = 3;
	boolean thread1Running;
	boolean thread2Running;
	boolean thread3Running;
	/**
	 * Takes copies of the three flags' initial false values; the tasks update this array, not the
	 * separate fields.
	 */
	boolean[] threadRunning = {thread1Running , thread2Running , thread3Running};
	/**
	 * Height-to-width ratio of every thumbnail cell (3:4).
	 */
	static final float h2w = 0.75f;
	
	/**
	 * Reference width at which the grid margin is GRID_MARGIN_LEFT pixels; wider screens scale the
	 * margin up.
	 */
	final static int NORMAL_SCREEN_WIDTH = 320;
	MyHandler mHandler = new MyHandler();
	
	/**
	 * Sub-page identifiers of the current remote block, indexed by which six-page group pageIndex
	 * falls in.
	 */
	List<String> pageList = new ArrayList<String>();
	boolean pageTheEnd = false;
	String app_local = APPS_LOCAL;
	RelativeLayout rLayout;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
		// Order matters: initView binds the adapter created in initData, and the sync task reads
		// the cateName set there.
		initData();
		initView();
		new SyncPagesDataTask().execute();
		
	}
	
	@Override
	protected void onDestroy() {
	// Releases the banner view along with the activity.
	if (adView != null) {
	    adView.destroy();
	  }
	  super.onDestroy();
	}
	
	
	private void initData(){
		
		// Thumbnails are cached per package under APPS_LOCAL, and the directory is created on
		// first run.
		app_local = APPS_LOCAL + PACKAGE_NAME + "/";
 
		File app_local_path = new File(app_local);
		if(!app_local_path.exists()) app_local_path.mkdirs();
		mAdapter = new MyAdapter();
		// The category to list comes from the application object, not the intent; the intent's
		// cname only sets the title.
		GlobalValue globalValue = (GlobalValue)getApplicationContext();
		cateName = globalValue.getCategory();
		Intent mIntent = getIntent();
		if(mIntent != null){
			String cname = mIntent.getStringExtra("cname");
			this.setTitle(cname);
		}
		// Resets paging so a fresh sync starts at the first page; pageIndex 0 here overrides the
		// field's initial 1.
		mData.clear();
		this.pageStatus = 1;
		this.retry = 0;
		this.retryTimes = 0;
		this.pageIndex = 0;
		this.totalPage = 0;
		this.pageTheEnd = false;
		

	}
	
	
	
	@Override
	protected void onResume() {
		
		
	
		super.onResume();
		
		

		
	}
	
	
	
	/**
	 * Builds the dialogs requested through showDialog: a loading spinner shown around each sync
	 * and page download, and an exit confirmation whose YES ends the whole process with
	 * System.exit(0) and whose NO just lets the dialog close.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case SHOW_PROGRESS_DIALOG:{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(
						"Loading");
				progressDialog.setMessage("Please Wait");
				dialog = progressDialog;
				break;
			}
			case SHOW_ALERT_DIALOG:{
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage("Do you want to exit " + getString(R.string.app_name) + "?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
						
					}
				})
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
						
					}
				})
				.create();
				break;
			}
			default:{
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}
	
	/**
	 * Loads the Wall list for the six-page group containing pageIndex from the current block's
	 * pageList, then starts the thumbnail tasks. doInBackground replaces mData off the UI thread;
	 * onPostExecute, on the UI thread, refreshes the grid and enables paging, or shows a toast on
	 * failure.
	 */
	class DownloadPage extends AsyncTask <Integer,Integer,Boolean>{
		boolean theLastPage = false;
		@Override
		protected void onPreExecute() {
			showDialog(SHOW_PROGRESS_DIALOG);
			
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog(SHOW_PROGRESS_DIALOG);
			if(result){
				mAdapter.notifyDataSetChanged();
				// Each task id from 1 to 3 handles two grid slots.
				new DownloadThumbnailTask().execute(1);//t1
				new DownloadThumbnailTask().execute(2);//t2
				new DownloadThumbnailTask().execute(3);//t3
				clickable = true;
				updateView();
				
			}
			else{
				Toast.makeText(AtvCategory.this, "Loading data failed.Please check the network is enable.", Toast.LENGTH_LONG).show();
			}
			
			super.onPostExecute(result);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			// Picks the group within the block. With the 18-page block described in
			// SyncPagesDataTask, pageIndex 31 gives 31 % 18 = 13, then 13 / 6 = 2, so
			// pageList.get(2) is used.
			int bigPage = pageIndex % LOAD_REMOTE_EVERY_PAGE / 6;
			if(pageList != null && pageList.size() > 0 && pageList.size() > bigPage){
				String page = pageList.get(bigPage);
				// A null or empty result still replaces mData, so later thumbnail tasks and clicks
				// see no entries until a load succeeds.
				mData = getPageData(AtvCategory.this,page); 
				if(mData != null && mData.size()> 0){
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Existence of app_local + name + "_thumb.dat" alone decides between reading the cache and
	 * downloading.
	 */
	boolean checkFileExist(String name){
		String fileName = app_local + name + "_thumb.dat";
		File file = new File(fileName);
		return file.exists();
	}
	
	
	/**
	 * Reads a cached thumbnail written by download, copying it in 1024-byte reads into a buffer
	 * from newDataA(size) and decoding that buffer. Any exception yields null, which the caller
	 * replaces with the error image.
	 */
	Bitmap getImageLocal(String thumbURL,String name){
		Bitmap bitmap = null;
		try{
			String fileName = app_local + name + "_thumb.dat";
			File file = new File(fileName);
			FileInputStream is = new FileInputStream(file);
			
			byte[] buffer = new byte[1024];
			byte[] data = null;
			byte[] dataB= null;
			int size = (int) file.length();
			int destPos = 0;
			int readCount;
			// Files of 400 bytes or less are not used as a cache; the thumbnail is fetched again
			// with the wallpaper type.
			if(size > 400)//file confirm
			{
				data = newDataA(size);
				while ((readCount = is.read(buffer)) != -1 && !interrupt) {
					System.arraycopy(buffer, 0, data, destPos, readCount);
					destPos += readCount;
					
					// skip the extra block stored after the first 1024 bytes
					if(destPos == 1024){
						
						dataB = newDataB();
						readCount = is.read(dataB);
					}
				}
				BitmapFactory.Options options = new BitmapFactory.Options(); 
				options.inTempStorage = new byte[16 * 1024]; 
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
			else bitmap = download(thumbURL,name, TYPE_WALLPAPER,0);
			is.close();
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		return bitmap;
	}
	
	/**
	 * Fetches a thumbnail, writes its cache file and returns the decoded bitmap. Raw bytes go into
	 * data for decoding, while dataA receives the same reads at offsets passed through printLength
	 * and is what gets saved. Every failure (no stream, no length, a short read or an exception)
	 * falls through to a retry, so a call starting at retry 0 makes up to four attempts before
	 * returning null.
	 */
	Bitmap download(String thumbURL ,String name,String type,int retry){
		byte[] data = null;
		byte[] buffer = new byte[1024];
		try{
			// Cleared first so a length left over from an earlier download can't size this one.
			contentLength = 0;
			InputStream is = mTConnect(this, thumbURL,type);
			if(is != null){
				if(contentLength > 0){
					data = new byte[contentLength];
					
					byte[] dataA =newData(contentLength);
					
					int readCount;
					int destPos = 0;
					int destPosA = 0;
					while ((readCount = is.read(buffer)) != -1 && !interrupt) {
						System.arraycopy(buffer, 0, data, destPos, readCount);
						destPosA = printLength(destPosA);
						System.arraycopy(buffer, 0, dataA, destPosA, readCount);
						destPos += readCount;
						destPosA += readCount;
					
					}
					is.close();
					// readCount is -1 only when the stream ended, not when interrupt stopped the loop,
					// so a partial download, or one cut short of contentLength, is neither cached nor
					// decoded.
					if(readCount == -1 && destPos == data.length){
						String fileName = app_local + name + "_thumb.dat";
						File file = new File(fileName);
						try{
							if(!file.exists()){
								file.createNewFile();
							}
							FileOutputStream fos = new FileOutputStream(file);
							try{
							fos.write(dataA);
							}finally{
							fos.close();
							}
							
						}catch(Exception e){
							// A failed write removes the partial cache file so checkFileExist
							// won't pick it up; the decoded bitmap is still returned.
							file.delete();
							e.printStackTrace();
						}
						BitmapFactory.Options options = new BitmapFactory.Options(); 
						options.inTempStorage = new byte[16 * 1024]; 
						
						return BitmapFactory.decodeByteArray(data, 0, data.length, options);

					}
					
				}
			}
			
		}catch(Exception e){
		}
		if(retry < 3) return download(thumbURL,name,type,retry + 1);
		
		return null;
	}
	
	/**
	 * Loads and scales the thumbnails for two grid slots of the page that was current when the
	 * task was created. The param 1 to 3 becomes threadID 0 to 2 and slots threadID*2 and
	 * threadID*2+1, so three tasks cover slots 0 to 5. page captures pageIndex at construction on
	 * the UI thread, so a task that outlives a page change drops its results.
	 */
	class DownloadThumbnailTask extends AsyncTask<Integer, Bitmap, Boolean>{
		int curPos =0;
		int threadID = 0;
		int page = pageIndex;
		@Override
		protected void onProgressUpdate(Bitmap... values) {
			// Runs on the UI thread after each finished slot, so the grid redraws as thumbnails
			// arrive.
			mAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			AtvCategory.this.threadRunning[threadID]=false;
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			threadID = params[0] - 1;
			AtvCategory.this.threadRunning[threadID]=true;
			
			
			
			int beginPos = threadID*2;
			
			
			
			// Clears the shared stop flag set by the page buttons so this task's loop and
			// downloads can run.
			interrupt = false;
			if(mData != null && beginPos<=4)
			{
				// Only the first task to start after a page change resets mStopPos.
				if (pageChanging) {
					pageChanging = false;
					mStopPos = 0;
				}
				// Offset of this page within mData: pageIndex 13 gives 13 % 6 = 1, so the page
				// starts at entry pageNum.
				indexNum = pageIndex %6 * pageNum;
				
				for (int i = beginPos; !interrupt && i < beginPos+2; i++) {
					Bitmap bitmap = null;
					
					// Slots past the end of mData stay null and show the wait image.
					if(indexNum + i < mData.size()){
						Wall w = mData.get(indexNum + i);
						// Derives a cache name from the thumb path: strip every '%', keep the text
						// after the last '/', drop the extension and prefix the category without
						// slashes. For thumb "img/sea%201.jpg" and category "nature/" this gives
						// "naturesea201", while thumbURL becomes "sea201.jpg".
						String name = w.thumb;
						name = name.replace("%","");
						String thumbURL = w.thumb;
						thumbURL = thumbURL.replace("%","");
						
						int start = name.lastIndexOf("/");
						if(start != -1) name = name.substring(start + 1);
						int end = name.lastIndexOf(".");
						if(end != -1) name = name.substring(0,end);
						String mCateName = cateName.replace("/", "");
						name = mCateName + name;
						
						
						start = thumbURL.lastIndexOf("/");
						if(start != -1) {thumbURL = thumbURL.substring(start + 1);
							
							
						}

						if(name != null){
							try{
								if(checkFileExist(name)){
									bitmap = getImageLocal(thumbURL,name);
									
								}
								else{
									// A fresh download passes the category as the type, unlike the
									// fallback in getImageLocal, which uses TYPE_WALLPAPER.
									bitmap = download(thumbURL,name,cateName,0);
									
								}
							}
							catch(Exception e){
								e.printStackTrace();
							}
							mStopPos = i + 1;
							// A failed load shows the error drawable instead of leaving the slot
							// empty.
							if(bitmap == null) bitmap = BitmapFactory.decodeResource(AtvCategory.this.getResources(), R.drawable.error_ss);
							
							// Results are discarded once the page has changed or interrupt was
							// set, so a late task can't fill the new page with old images.
							if(!interrupt && page == pageIndex)
							{
								curPos 	= i;
								
								int width = screenWidth/2;
								int orgWidth = bitmap.getWidth();
								int orgHeight = bitmap.getHeight();
										
								float scaleWidth = 1;
								float scaleHeight = 1;
								int toHeight;
								int x=0,y=0;
								
								// A wider image is center cropped to half the screen width, while
								// a narrower one is kept whole and scaled up by the matrix. The
								// height follows at 3:4. With screenWidth 480, a 300x200 image
								// gives x = 30, toHeight = 180 and y = 10. A 200x120 image gives
								// scaleWidth 1.2 and scaleHeight 1.5, so the output is 240x180.
								if(orgWidth-width>0){
									x=(orgWidth-width)/2;
									
								}else{
									scaleHeight = scaleWidth = width/(float)orgWidth;
									width=orgWidth;
								}
									
								toHeight = (int) (width*h2w);
								
								if(orgHeight-toHeight>0){
									y=(orgHeight-toHeight)/2;
									
								}else{
									scaleHeight = scaleWidth*toHeight/orgHeight;
									toHeight=orgHeight;
								}
								
								Matrix matrix = new Matrix();
								matrix.postScale(scaleWidth, scaleHeight);
								bitmap=Bitmap.createBitmap(bitmap,x,y,width,toHeight,matrix,true);
								
								// Written from a background thread; the adapter reads it on the
								// next notifyDataSetChanged.
								mImageData[curPos] = bitmap;
								publishProgress(bitmap);
								
							}
						}
					}
				}
			}
			return true;
		}
		
	}
	
	/**
	 * Feeds the grid from mImageData, one cell per array slot, showing either the scaled thumbnail
	 * or a wait image sized like one.
	 */
	class MyAdapter extends BaseAdapter{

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
			ViewHolder viewHolder;
			// Keeps the looked-up views in a holder on the cell so reused cells skip findViewById.
			if(convertView == null){
				convertView = LayoutInflater.from(AtvCategory.this).inflate(R.layout.grid_img, null);
				viewHolder = new ViewHolder();
				viewHolder.mImage = (ImageView) convertView.findViewById(R.id.thumb_img);
				viewHolder.mText = (TextView) convertView.findViewById(R.id.thumb_title);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				 viewHolder = (ViewHolder) convertView.getTag();
			}
			if(viewHolder != null){
				Bitmap bitmap = getBitmap(position);
				if(bitmap != null)
				{
					viewHolder.mImage.setImageBitmap(bitmap);
					ImageView k = (ImageView)convertView.findViewById(R.id.k);
					ViewGroup.LayoutParams params = k.getLayoutParams();
					// Sizes the k overlay to the thumbnail less the left margin scaled from a
					// 320-pixel screen. With screenWidth 480 the margin is 480 * 3 / 320 = 4.5, so
					// a 240-pixel thumbnail gives width 235 after truncation.
					params.width =(int) (bitmap.getWidth() - screenWidth * GRID_MARGIN_LEFT / (float) NORMAL_SCREEN_WIDTH);	
					params.height = bitmap.getHeight();
					k.setLayoutParams(params);
					k.setVisibility(View.VISIBLE);
					
					
				}
				else
				{
					viewHolder.mImage.setImageResource(R.drawable.wait);
					ViewGroup.LayoutParams params = viewHolder.mImage.getLayoutParams();
					// The placeholder takes the size a scaled thumbnail would have: at screenWidth
					// 480 that is 240 - 4.5, truncated to 235, by 240 * 0.75 = 180.
					params.width = (int) (screenWidth / 2 - screenWidth * GRID_MARGIN_LEFT / (float) NORMAL_SCREEN_WIDTH);
					params.height = (int) (screenWidth / 2f * h2w);
					viewHolder.mImage.setLayoutParams(params);
				}
			}
			return convertView;
		}
		class ViewHolder{
			ImageView mImage;
			
			TextView mText;
			ProgressBar mProgress;

		}
		
	}
	
	private void initView() {
		
		mGrid = (GridView)findViewById(R.id.grid);
		// Spreads the height left after 100 pixels and three rows of cells over three gaps: at
		// 480x800 each row is 180, so (800 - 100 - 540) / 3 = 53.
		int hSpace = (int) ((screenHeight-100 - (screenWidth/2f * h2w * 3f )) / 3);
		
		mGrid.setVerticalSpacing(hSpace);
	
		mProgress = (ProgressBar) findViewById(R.id.main_progress);
		mNext = (ImageButton)findViewById(R.id.next);
		mPrev = (ImageButton)findViewById(R.id.prev);
		mRefresh = (ImageButton)findViewById(R.id.main_refresh);
		
		rLayout = (RelativeLayout)findViewById(R.id.show);
		rLayout.setVisibility(View.VISIBLE);

		RelativeLayout bottomLayout = (RelativeLayout)findViewById(R.id.bottom);
		ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
		Drawable btmDrawable = getResources().getDrawable(R.drawable.btm);
		// Scales the bar background to the full screen width and adds 10 pixels; a 320x50 image on
		// a 480-wide screen gives 75 + 10 = 85.
		layoutParams.height = Math.round((btmDrawable.getIntrinsicHeight()) * ((float)screenWidth/btmDrawable.getIntrinsicWidth()))+10;
		bottomLayout.setLayoutParams(layoutParams);
		mGrid.setAdapter(mAdapter);
		
		mGrid.setOnItemClickListener(mOnItemClickListener);
		mNext.setOnClickListener(mOnClickListener);
		mPrev.setOnClickListener(mOnClickListener);
		mRefresh.setOnClickListener(mOnClickListener);
		// Runs before any data arrives, so with pageIndex 0 and totalPage 0 both page buttons
		// start hidden.
		updateView();
		
	}
	
	
	/**
	 * Maps a grid cell to its Wall through indexNum, the page offset last set by a thumbnail task,
	 * and opens the full image in AtvImage. Cells beyond mData, or with no big link, do nothing.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId)
		{
			if(mData != null)
			{
				int size = mData.size();
				if (mData == null || size <= 0){
					return;
				}
				if(size > indexNum + position)
				{
					Wall wall = mData.get(indexNum + position);
					String url = wall.big;
					if(url != null)
					{
						Intent intent = new Intent();
						intent.setClass(AtvCategory.this, AtvImage.class);
						intent.putExtra("link", url);
						intent.putExtra("type", TYPE_WALLPAPER);
						AtvCategory.this.startActivity(intent);
					}
				}
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Refresh restarts the sync for the current block, while previous and next move one page and
	 * reload only what the new page needs. Each path sets interrupt so running thumbnail loops
	 * stop, and each hides the refresh button until a sync fails again.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.main_refresh:
					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					updateView();
					new SyncPagesDataTask().execute();
					mRefresh.setVisibility(View.GONE);
					break;
				case R.id.prev: {
					if (!clickable) {
						break;
					}
					if(pageIndex == 0){
						break;
					}
					// Clears the slots so the grid shows wait images while the new page loads.
					for(int i = 0;i<mImageData.length; i++){
						mImageData[i] = null;
					}
					
					mAdapter.notifyDataSetChanged();
					pageIndex--;
					// Hides the banner area and schedules it to reappear after a random delay.
					rLayout.setVisibility(View.GONE);
					mHandler.msg_showAd();
					updateView();

					interrupt = true;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);
					
					// Stepping back from a block's first page lands on index 17 of the previous
					// 18-page block, which needs a new sync. Landing on the last page of a
					// six-page group needs a new DownloadPage; otherwise the mData already held
					// contains the page.
					if(pageIndex % LOAD_REMOTE_EVERY_PAGE == 17){
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute();
					}else if(pageIndex % 6 ==5){
						
						new DownloadPage().execute();
					}
					else{
						

						new DownloadThumbnailTask().execute(1);//t1
						new DownloadThumbnailTask().execute(2);//t2
						new DownloadThumbnailTask().execute(3);//t3
					}
					break;
				}

				case R.id.next: {
					
					if (!clickable) {
						break;
					}
					// Recycles each bitmap to release its pixel memory before the slot is cleared.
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
					// Crossing into a new block needs a sync, and crossing into a new six-page
					// group needs a DownloadPage; otherwise only new thumbnails are drawn from the
					// mData already held.
					if(pageIndex % LOAD_REMOTE_EVERY_PAGE == 0){
						// Paging stays off until the DownloadPage started after the sync finishes.
						clickable = false;
						updateView();
						new SyncPagesDataTask().execute();
					}else if(pageIndex % 6 == 0){
						new DownloadPage().execute();
					}
					else{
						
						new DownloadThumbnailTask().execute(1);//t1
						new DownloadThumbnailTask().execute(2);//t2
						new DownloadThumbnailTask().execute(3);//t3
					}
					break;
				}
			}
			
		}
	};
	
	/**
	 * Shows previous except on page 0, shows next only before the last page, and makes both
	 * clickable only when a page of data is ready; it also clears retry.
	 */
	private void updateView(){
		retry = 0;
		if (pageIndex == 0) {
			mPrev.setVisibility(View.GONE);
		} else {
			mPrev.setVisibility(View.VISIBLE);
		}
		// With totalPage 7, next is hidden from pageIndex 6 on.
		if (pageIndex >= totalPage - 1) {
			mNext.setVisibility(View.GONE);
		} else {
			mNext.setVisibility(View.VISIBLE);
		}
		
		if(clickable){
			mPrev.setClickable(true);
			mNext.setClickable(true);
			
		}
		else{
			mPrev.setClickable(false);
			mNext.setClickable(false);
		}
	}
	private int getSize(){
		return (mImageData != null) ? mImageData.length :0;
	}

	private Bitmap getBitmap(int pos){
		return (mImageData != null && pos>=0 && pos<mImageData.length) ? mImageData[pos] : null;
	}

	
	/**
	 * Runs UI updates on the main thread for delayed or cross-thread callers.
	 */
	class MyHandler extends Handler
	{
		final static int MSG_UPDATEVIEW = 1;
		final static int MSG_SHOWAD = 2;
		final static int MSG_SHOWTOAST = 3;
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_UPDATEVIEW:
				{
					updateView();
					break;
				}
				case MSG_SHOWAD:
				{
					rLayout.setVisibility(View.VISIBLE);
					break;
				}
				case MSG_SHOWTOAST:
				{
					Bundle b = msg.getData();
					if (b != null)
					{
						String txt = b.getString("text");
						Toast.makeText(AtvCategory.this, txt, Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
		void msg_updateView()
		{
			sendEmptyMessage(MSG_UPDATEVIEW);
		}
		void msg_showAd(){
			// Math.random() * 3000 truncates to 0..2999, so the banner returns 500 to 3499 ms
			// after a page change.
			sendEmptyMessageDelayed(MSG_SHOWAD, (int)(Math.random()*3000)+500);
			
		}
		/**
		 * Carries the toast text in the message Bundle under "text", where handleMessage reads it
		 * back.
		 */
		void msg_showToast(String txt)
		{
			Message msg = new Message();
			msg.what = MSG_SHOWTOAST;
			Bundle data = new Bundle();
			data.putString("text", txt);
			msg.setData(data);
			sendMessage(msg);
			
		}
	}
	
	/**
	 * Fetches the current block's sub-page list, then sizes the pager and starts DownloadPage. A
	 * failed fetch retries up to five more times before a toast and the refresh button appear.
	 */
	class SyncPagesDataTask extends AsyncTask <Integer,Integer, Boolean>{
		@Override
		protected void onPreExecute() {
			showDialog(SHOW_PROGRESS_DIALOG);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog(SHOW_PROGRESS_DIALOG);
			if(result){
				// A successful fetch that leaves totalNums null stops here without loading a page.
				if(totalNums != null){
					retryTimes = 0;
					// Rounds up: 40 wallpapers with pageNum 6 give 40 / 6 = 6 with remainder 4, so
					// 7 pages.
					int mTotalNums = Integer.parseInt(totalNums);
					if(mTotalNums % pageNum == 0 ) totalPage = mTotalNums/pageNum;
					else totalPage = (mTotalNums / pageNum) + 1;
					new DownloadPage().execute();
				}
			}
			else{
				if(retryTimes < 5){
					retryTimes++;
					new SyncPagesDataTask().execute();
				}
				else{
					// Stop retrying
					retryTimes = 0;
					Toast.makeText(AtvCategory.this, "Loading data failed.Please check the network is enable.", Toast.LENGTH_LONG).show();
					mRefresh.setVisibility(View.VISIBLE);
				}
			}
			
			syncing = false;
			super.onPostExecute(result);
		}
		

		
		@Override
		protected Boolean doInBackground(Integer... params) {
			// syncing stays true from the start of the background work until onPostExecute.
			syncing =true;
			
			// one big page covers 18 pages of 6 wallpapers
			int bigPage = pageIndex / LOAD_REMOTE_EVERY_PAGE;
			String sBigPage = Integer.toString(bigPage);
			
			// The block index is sent as a decimal string, with the category path ending in '/'.
			pageList = getAllPages(AtvCategory.this,cateName + "/",sBigPage,"AtvCategory");
				
			return pageList != null;
		}
		
	}

	
}
