/*
 * Shows a paged grid of wallpaper thumbnails with previous, next and refresh buttons and a banner
 * ad, and opens AtvImage with a wall's big link when a cell is tapped. On start, SyncPagesDataTask
 * fetches the page list for the current block and computes totalPage. It then runs DownloadPage,
 * which loads one pageList entry into mData covering a group of six pages. Three
 * DownloadThumbnailTask instances then fill mImageData two slots each, from cached files under
 * app_local or through download, and the adapter draws from mImageData. The UI thread and the
 * background tasks share pageIndex, interrupt, pageChanging and mStopPos as plain fields.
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

public class AtvTopView extends AtvBase{
	//top-view
	private AdView adView;
	
	MyAdapter mAdapter;
	DownloadThumbnailTask mDownloadTask;
	
	final static int NORMAL_SCREEN_WIDTH=320;
	final static int GRID_MARGIN_LEFT=3;
	final static int SHOW_PROGRESS_DIALOG=41;
	final static int SHOW_ALERT_DIALOG=42;
	/**
	 * Height-to-width ratio of a grid cell: a 240-wide cell is 180 high.
	 */
	final static float h2w=0.75f;	
	GridView mGrid;
	/**
	 * Walls for a whole group of six pages, replaced by DownloadPage; a cell's wall is at
	 * indexNum+position.
	 */
	List<Wall> mData=new ArrayList<Wall>();
	
	/**
	 * One bitmap per cell of the current page; getSize returns this length, so the grid always has
	 * that many cells, and a null slot draws the wait placeholder.
	 */
	Bitmap []mImageData=new Bitmap[pageNum];
	String cateName="";
	
	ProgressBar mProgress;
	
	/**
	 * Index just past the last slot a thumbnail task processed; page changes reset it to 0.
	 */
	int mStopPos=0;
	
	ImageButton mNext;
	ImageButton mPrev;
	ImageButton mRefresh;
	RelativeLayout rLayout;
	
	/**
	 * pageIndex is zero-based once initData runs, and totalPage stays 0 until a sync succeeds with
	 * a non-null totalNums.
	 */
	int pageStatus=1;
	int retry=0;
	int pageIndex=1;
	int totalPage=0;
	/**
	 * True while SyncPagesDataTask runs in the background; onKeyDown then suppresses the exit
	 * dialog.
	 */
	boolean syncing=false;
	String totalNums=null;
	/**
	 * Counts SyncPagesDataTask retries; onPostExecute allows five before giving up.
	 */
	int retryTimes=0;
	
			
	/**
	 * Set by button clicks so running read loops in getImageLocal, download and the thumbnail task
	 * stop early; each DownloadThumbnailTask clears it when it starts.
	 */
	boolean interrupt = false;
	/**
	 * Set by page changes and consumed by the first thumbnail task to run, which then resets
	 * mStopPos.
	 */
	boolean pageChanging=false;
	boolean isOk=false;
	/**
	 * Gates prev and next; it becomes true only after DownloadPage succeeds.
	 */
	boolean clickable = false;
	boolean bitmapClear=true;
	int retryClear=0;
	
	boolean thread1Running;
	boolean thread2Running;
	boolean thread3Running;
	/**
	 * The array elements are copies of the three fields' values at construction (all false), so
	 * tasks update these entries and not the fields.
	 */
	boolean [] threadRunning={thread1Running,thread2Running,thread3Running};
	/**
	 * Created during construction on the activity's thread, so messages are handled there.
	 */
	MyHandler mHandler=new MyHandler();
	/**
	 * Page identifiers from getAllPages for the current block; DownloadPage picks one by group
	 * index.
	 */
	List<String> pageList=new ArrayList<String>(); 
	boolean pageTheEnd=false;
	
	/**
	 * Replaced in initData by APPS_LOCAL + PACKAGE_NAME + "/"; thumbnails are cached there as name
	 * + "_thumb.dat".
	 */
	String app_local=APPS_LOCAL;
	
	AdapterView.OnItemClickListener mOnItemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long rowId) {
			
			if(mData!=null){
				int size=mData.size();
				if(mData!=null && size>0){
					
						// The grid position is offset by indexNum because mData spans several
						// pages; with indexNum 12, position 3 opens mData.get(15). The size check
						// skips cells beyond the data.
						if(size>  indexNum+position){
							Wall wall=mData.get(indexNum+position);
							
							String link=wall.big;
							if(link!=null){	
								Intent intent=new Intent();
								intent.setClass(AtvTopView.this, AtvImage.class);
								intent.putExtra("link", link);
								intent.putExtra("type", TYPE_WALLPAPER);
								startActivity(intent);
							}
						}
				}
			}
			
		
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		//创建广告View 
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID"); 
        //获取要嵌入广告条的布局 
        LinearLayout layout=(LinearLayout) findViewById(R.id.mainLayout);
        //将广告条加入到布局中 
        layout.addView(adView); 
         
        //发起广告请求  
        adView.loadAd(new AdRequest());
		
		// initData must run first because it creates mAdapter, which initView binds to the grid;
		// the sync starts last because its callbacks use the views.
		initData();
		initView();
		new SyncPagesDataTask().execute();
		
	}
	
	@Override
	 protected void onDestroy() {
	  // The ad view is released before the activity is torn down.
	  if (adView != null) {
	   adView.destroy();
	  }
	  super.onDestroy();
	 }

	View.OnClickListener mOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.main_refresh:{
				// Refresh stops running loops and re-syncs the page list for the current
				// pageIndex. The button stays hidden until a sync exhausts its retries.
				interrupt=true;
				mStopPos=0;
				pageChanging=true;
				updateView();
				new SyncPagesDataTask().execute();
				mRefresh.setVisibility(View.GONE);
				
		       
				break;
			}	
			case R.id.prev:{
				
				// Prev needs pageIndex above 0; the slots are nulled and the adapter notified so
				// every cell shows the placeholder while the new page loads.
				if(clickable && pageIndex!=0){
					for(int i=0;i<mImageData.length;i++){
						mImageData[i]=null;
					}
					mAdapter.notifyDataSetChanged();
					pageIndex--;
					rLayout.setVisibility(View.GONE);
					// Shows rLayout again after a random delay.
					mHandler.msg_showAd();
					updateView();
					interrupt=true;
					mStopPos=0;
					pageChanging=true;
					mRefresh.setVisibility(View.GONE);
				
					 // A remainder of 17 against LOAD_REMOTE_EVERY_PAGE triggers a full page-list
					 // sync. Landing on remainder 5 of a six-page group reloads that group through
					 // DownloadPage, and otherwise mData already holds the page, so only
					 // thumbnails are fetched.
					 if(pageIndex%LOAD_REMOTE_EVERY_PAGE==17){
						clickable=false;
						updateView();
						new SyncPagesDataTask().execute();
						
					}else if(pageIndex%6==5){
					
						new DownloadPage().execute();
					}else{
					
						// IDs 1 to 3 each map to two slots: 0–1, 2–3 and 4–5.
						new DownloadThumbnailTask().execute(1);
						new DownloadThumbnailTask().execute(2);
						new DownloadThumbnailTask().execute(3);
					}
				}
				break;
			}
			case R.id.next:{
				
				// Bitmaps are recycled and dropped, and the adapter is notified right away so the
				// grid stops drawing recycled bitmaps.
				if(clickable){
					for(int i=0;i<mImageData.length;i++){
						if(mImageData[i]!=null){
							mImageData[i].recycle();
							mImageData[i]=null;
						}
						
					}
					mAdapter.notifyDataSetChanged();
					
					pageIndex++;
					rLayout.setVisibility(View.GONE);
					mHandler.msg_showAd();
					updateView();
					interrupt=true;
					mStopPos=0;
					pageChanging=true;
					mRefresh.setVisibility(View.GONE);
					
					// Entering a new block (remainder 0) re-syncs the page list, and entering a
					// new group of six reloads mData. For example, moving from page 5 to 6 gives
					// 6%6==0, so DownloadPage runs unless 6 also starts a block.
					if(pageIndex%LOAD_REMOTE_EVERY_PAGE==0){
						clickable=false;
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
		}
	};
	
	private void initData(){
		
		// Creates the thumbnail cache directory if needed, and resets all paging state so the
		// first sync requests block 0.
		app_local=APPS_LOCAL + PACKAGE_NAME + "/";
		File app_local_path = new File(app_local);
		if(!app_local_path.exists()){
			app_local_path.mkdirs(); 
		 }
		mAdapter=new MyAdapter();
		// Used as the cache-name prefix (with '/' removed), as the download type and as the sync
		// path.
		cateName="top_view_wallpapers";
		Intent mIntent=getIntent();
		if(mIntent!=null){
			String cname=mIntent.getStringExtra("cname");
			setTitle(cname);
			
		}
		mData.clear();
    	pageStatus=1;
    	retry=0;
    	retryTimes=0;
    	pageIndex=0;
    	totalPage=0;
    	pageTheEnd=false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		// Managed dialog IDs: showDialog builds each dialog here once and reuses it for later show
		// and dismiss calls.
		switch(id){
		case SHOW_PROGRESS_DIALOG:{
			ProgressDialog pDialog=new ProgressDialog(AtvTopView.this);
			dialog=pDialog;
			pDialog.setTitle("Loading");
			pDialog.setMessage("Please Wait");
			break;
		}
		case SHOW_ALERT_DIALOG:{
			
			dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage("Do you want to exit "+getString(R.string.app_name)+"?")
            .setPositiveButton("YES", new DialogInterface. OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// YES terminates the whole process instead of finishing the activity.
                	System.exit(0);
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
			break;
		}
		default:
			dialog=super.onCreateDialog(id);
		}
		return dialog;
	}
	
	  boolean checkFileExist(String name){
		  // The path scheme must match getImageLocal and download, or cached thumbnails are never
		  // found.
		  String fileName=app_local+name+"_thumb.dat";
		  File file = new File(fileName);
			return file.exists();
		}
		
		 /**
		  * Files of 400 bytes or less are treated as unusable and fetched again through download
		  * with type TYPE_WALLPAPER. Larger files are copied into a buffer from newDataA. Any
		  * exception returns null.
		  */
		 Bitmap getImageLocal(final String thumbURL, final String name){
			 String fileName=app_local+name+"_thumb.dat";
				File file = new File(fileName);				
					
					try{
							
							FileInputStream is= new FileInputStream(file);
							byte[]buffer=new byte[1024];
							byte[]data;
							byte[]jump;
							int destPos=0;
							int readCount=-1;
							int length=(int)file.length();
							if(length > 400){
							data=newDataA(length);
							while((readCount=is.read(buffer))!=-1){
								if(interrupt){
									break;
								}
								System.arraycopy(buffer, 0, data, destPos, readCount);
								destPos+=readCount;
								// This fires only if destPos lands exactly on 1024; a block of
								// newDataB() bytes is then read and discarded before copying
								// continues.
								if(destPos ==1024){
									jump=newDataB();
									is.read(jump);
								}
								
						    }
							is.close();
						
							BitmapFactory.Options options=new BitmapFactory.Options();  
							options.inTempStorage = new byte[1024 * 16]; 
							return BitmapFactory.decodeByteArray(data, 0, data.length, options);
							}else{
								is.close();
								return download(thumbURL,name,TYPE_WALLPAPER,0);
							}
						
						
						}catch(Exception e){
							e.printStackTrace();
						}
				 
			return null;
		}
		
		 /**
		  * Fetches a thumbnail, caches it and decodes it; any failure recurses, so one call makes
		  * up to four attempts (retryTimes 0 to 3) before returning null. The parameter shadows
		  * the retryTimes field.
		  */
		 Bitmap download(final String thumbURL, final String name,String type, int retryTimes){
			 try{
	        	        
	        	    // Zeroed first; the body runs only if it is positive after mTConnect returns a
	        	    // stream.
	        	    contentLength=0;
	        	    
	        	  InputStream is=mTConnect(this, thumbURL, type);
	        	  if(is!=null && contentLength >0 ){
	        	        
	        	      	String fileName=app_local+name+"_thumb.dat";
	        	            File file = new File(fileName);
	        	  
	        	    byte[]buffer=new byte[1024];
	        	    byte[]dataA;
	        	    byte[]data;
	        	    
	        	    data=new byte[contentLength];
	        	    
	        	    // data keeps the bytes in order for decoding, while dataA gets the same bytes
	        	    // at offsets shifted by printLength and is what is written to disk;
	        	    // getImageLocal reads that layout back.
	        	    dataA=newData(contentLength);
	        	    
	        	    int destPos=0;
	        	   
	        	    int destPosA=0;
	        	    int readCount=-1;
	        	    
	        	
	        	    while((readCount=is.read(buffer))!=-1){
	        	        	
	        	        if(interrupt){
	        	        	break;
	        	        }
	        	        
	        	        System.arraycopy(buffer, 0, data, destPos, readCount);
	        	        
	        	        destPosA= printLength(destPosA);
	        	        System.arraycopy(buffer, 0,dataA, destPosA, readCount);
	        	        
	        	        
	        	      
	        	        destPos+=readCount;
	        	        destPosA+=readCount;

	        	    }
	        	    is.close();
	        	    
	        	    // The file is written and the image decoded only when the stream ended after
	        	    // contentLength bytes. An interrupted or cut-short read falls through to the retry.
	        	    if(readCount==-1 && destPos==data.length){
	        	    
	        	    	// A failed write deletes the partial file so checkFileExist won't pick it
	        	    	// up later, but the in-memory bitmap is still decoded and returned.
	        	    	try{
	        	    		if(file.exists()==false){
	        	    			file.createNewFile();
	        	    		}
	        	    		FileOutputStream fos= new FileOutputStream(file);
	        	    		try{
	        	    		fos.write(dataA);
	        	    		}finally{
	        	    		fos.close();
	        	    		}
	        	    	}catch(Exception e){
	        	    		file.delete();
							e.printStackTrace();
						}
	        	    	BitmapFactory.Options options=new BitmapFactory.Options();  
	    				options.inTempStorage = new byte[1024 * 16]; 
	    				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	        	    }
		       
	        	  }	
			 }catch(Exception e){
	        		
	        	}
		 // Exceptions above are swallowed, so null streams, zero lengths, short reads and errors
		 // all end up here.
		 if(retryTimes<3){
			 return download(thumbURL, name, type, retryTimes+1);
		 }else{
			 return null;
		 }
	    	
	    	
			}
		 
	private void initView(){
		mGrid=(GridView)findViewById(R.id.grid);
		// Free vertical space split into three gaps. On 480x800 each row is 180 high, so
		// (800-100-540)/3 gives 53.
		int hSpace=(int) ((screenHeight-100-screenWidth/2.0f*h2w*3)/3.0f);
		
		mGrid.setVerticalSpacing(hSpace);
		mProgress=(ProgressBar)findViewById(R.id.main_progress);
		mNext=(ImageButton)findViewById(R.id.next);
		mPrev=(ImageButton)findViewById(R.id.prev);
		mRefresh=(ImageButton)findViewById(R.id.main_refresh);
		
		rLayout = (RelativeLayout)findViewById(R.id.show);
		rLayout.setVisibility(View.VISIBLE);
		RelativeLayout bottomLayout = (RelativeLayout)findViewById(R.id.bottom);
		ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
		
		Drawable btmDrawable = getResources().getDrawable(R.drawable.btm);
		// Scales the bottom drawable to screen width and adds 10; a 320x50 drawable on a 480-wide
		// screen gives 85.
		layoutParams.height = Math.round(btmDrawable.getIntrinsicHeight() * ((float)screenWidth / btmDrawable.getIntrinsicWidth()))+10;
		bottomLayout.setLayoutParams(layoutParams);
		
		
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(mOnItemClickListener);
		
		
		mNext.setOnClickListener(mOnClickListener);
		mPrev.setOnClickListener(mOnClickListener);
		mRefresh.setOnClickListener(mOnClickListener);
		
		// clickable is still false here, so both arrows start disabled and next is hidden because
		// totalPage is 0.
		updateView();
		
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed=false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:{
			// Back is always consumed; during a sync it does nothing at all.
			if(!syncing){

				this.showDialog(SHOW_ALERT_DIALOG);
			}
			consumed=true;
			break;
		}
		
		default:{
			consumed=super.onKeyDown(keyCode, event);
			break;
		}
		
		}
		
		return consumed;
		
	}
	
	private void updateView(){
		
		retry=0;
		if(pageIndex == 0){
			mPrev.setVisibility(View.GONE);
		}else{
			mPrev.setVisibility(View.VISIBLE);
		}
		// With totalPage 0 the limit is -1, so next stays hidden until a sync computes the page
		// count.
		if(pageIndex >= totalPage-1){
			mNext.setVisibility(View.GONE);
		}else{
			mNext.setVisibility(View.VISIBLE);
		}
  
		
		if(clickable){
		
			mPrev.setClickable(true);
			mNext.setClickable(true);
		}else{
			mPrev.setClickable(false);
			mNext.setClickable(false);
		}
		
	}
		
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
			
			
			// Inflated rows keep their ViewHolder in the tag, so recycled rows skip the lookups.
			if(convertView==null){
				
				convertView=LayoutInflater.from(AtvTopView.this).inflate(R.layout.grid_img, null);
				
				viewHolder=new ViewHolder();
				viewHolder.mImage=(ImageView)convertView.findViewById(R.id.thumb_img);
				viewHolder.mText=(TextView)convertView.findViewById(R.id.thumb_title);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder)convertView.getTag();
			}
			
			if(viewHolder!=null){
				Bitmap bitmap=getBitmap(position);
				if(bitmap!=null){
					
					viewHolder.mImage.setImageBitmap(bitmap);
					ImageView k= (ImageView)convertView.findViewById(R.id.k);
					ViewGroup.LayoutParams params = k.getLayoutParams();
					// 0.009375 equals GRID_MARGIN_LEFT/NORMAL_SCREEN_WIDTH (3/320); on a 480-wide
					// screen it subtracts 4.5 px.
					params.width = (int) (bitmap.getWidth()-(screenWidth*0.009375F));
					params.height = bitmap.getHeight();
					k.setLayoutParams(params);
					k.setVisibility(View.VISIBLE);
				}
				else{
					viewHolder.mImage.setImageResource(R.drawable.wait);
					ViewGroup.LayoutParams params = viewHolder.mImage.getLayoutParams();
					// Placeholder size for a 480-wide screen is 235 by 180, the same cell shape
					// the thumbnail task produces.
					params.width = (int)((screenWidth/2)- (screenWidth*0.009375F));
					params.height = (int) ((screenWidth/2.0f)*h2w);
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
	
	private int getSize(){
		
		return mImageData != null ? mImageData.length : 0;
	}
	
	private Bitmap getBitmap(int pos){
		
		// Out-of-range positions return null, which the adapter draws as the placeholder.
		return mImageData != null && pos >= 0 && pos < mImageData.length ? mImageData[pos] : null;
	}
	
	
	
	/**
	 * Loads the walls for one six-page group; success draws the page's thumbnails and enables the
	 * arrows, and failure only shows a toast.
	 */
	class DownloadPage extends AsyncTask<Integer, Integer, Boolean>{
		boolean theLastPage=false;
		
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
				new DownloadThumbnailTask().execute(1);
				new DownloadThumbnailTask().execute(2);
				new DownloadThumbnailTask().execute(3);
				clickable=true;
				updateView();
			}
			else{
				
				Toast.makeText(AtvTopView.this, "Loading data failed.Please check the network is enable.", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			
			// Index of the group within the block: page 8 gives group 1 if LOAD_REMOTE_EVERY_PAGE
			// exceeds 8.
			int bigPage=pageIndex%LOAD_REMOTE_EVERY_PAGE/6;
			
			if(pageList!= null && pageList.size()>0 && pageList.size()>bigPage){
				String page=pageList.get(bigPage);
				mData=  getPageData(AtvTopView.this, page);
				if(mData!=null && mData.size()>0){
					
				}else{
					return false;
				}
			}else{
				return false;
			}
			
			return true;
		}
		
	}
	
	/**
	 * Captures pageIndex when constructed on the UI thread, so results for a page the user has
	 * left are dropped.
	 */
	class DownloadThumbnailTask extends AsyncTask<Integer, Bitmap, Boolean>{
		int curPos =0;
		int threadID=0;
		int page=pageIndex;
		
		@Override
		protected void onProgressUpdate(Bitmap... values) {
			mAdapter.notifyDataSetChanged();
			
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			threadRunning[threadID]=false;
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			// Parameter 1 to 3 becomes slot pair 0 to 2; beginPos<=4 rejects anything beyond the
			// third pair.
			threadID=params[0]-1;
			threadRunning[threadID]=true;
			int beginPos=threadID*2;
			interrupt = false;
			
			if(mData != null && beginPos <= 4){
				
			
				if(pageChanging){
					pageChanging=false;
					mStopPos=0; 
				}
				// Offset of this page within mData, which holds six pages' walls.
				indexNum=(pageIndex%6)*pageNum;
				for(int i=beginPos; interrupt == false && i<beginPos+2; i++){
					Bitmap bitmap=null;
					if(indexNum+i < mData.size()){
						Wall wall=mData.get(indexNum+i);
						// The cache name is the thumb's last path segment without '%' or
						// extension, prefixed by the category. For "a/b/pic01.jpg" it is
						// "top_view_wallpaperspic01", and thumbURL becomes "pic01.jpg".
						String name=wall.thumb;
						name=name.replace("%", "");
						String thumbURL=wall.thumb;
						thumbURL=thumbURL.replace("%", "");
						int start=name.lastIndexOf("/");
						if(start!=-1){
							name=name.substring(start+1);
							
						}
						int end=name.lastIndexOf(".");
						
						if( end!=-1){
							
							name=name.substring(0,end);
							
						}
						String mCateName=cateName.replace("/", "");
						name=mCateName+name;
						
						start=thumbURL.lastIndexOf("/");
						if(start!=-1)
							thumbURL=thumbURL.substring(start+1);
						
						
						if(name!=null){
						
							try{
								if(checkFileExist(name)){
									bitmap=getImageLocal(thumbURL,name);
								}
								else{
									
									bitmap=download(thumbURL,name, cateName,0);
									
								}
								
							}catch(Exception e){
								e.printStackTrace();
							}
							// Advances even when loading failed, because the error image below
							// fills the slot.
							mStopPos=i+1;
							
							if(bitmap==null){
								
								// Every processed slot gets a bitmap, so a failed load shows the
								// error image instead of the placeholder.
								bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.error_ss);
							}
							
							if(!interrupt && page==pageIndex){
								curPos=i;
								// crop to half the screen width at the h2w ratio, scaling up when the source is smaller
								int width=screenWidth/2;
								int orgWidth=bitmap.getWidth();
								int orgHeight=bitmap.getHeight();
								
								int mX=0;
								int mY=0;
								float sx=1;
								float sy=1;
								if(orgWidth - width>0){
									
									mX=(orgWidth - width)/2;
									
								}else{
									
									sy=sx=(float)width/orgWidth;
									width=orgWidth;
								}
								
								// For example, with screenWidth 480 the cell is 240 wide and
								// toHeight is 180. A 300x250 source is cropped at mX=30, mY=35. A
								// 200-wide source keeps width 200, toHeight becomes 150, and
								// sx=sy=1.2 scales it up to 240x180.
								int toHeight=(int) (width*h2w);
								if(orgHeight - toHeight>0){
									mY=(orgHeight - toHeight)/2;
								}else{
									
									sy=sx*toHeight/orgHeight;
									toHeight=orgHeight;
								}
								Matrix matrix=new Matrix();
								matrix.postScale(sx, sy);
								// Cuts the centred region and applies the scale; publishProgress
								// then makes onProgressUpdate notify the adapter on the UI thread.
								bitmap=Bitmap.createBitmap(bitmap, mX, mY, width, toHeight, matrix, true);
								mImageData[curPos]=bitmap;
								publishProgress(bitmap);
							}

						}
					}
				}
			}
			return true;
		}
	}

	//handler
	class MyHandler extends Handler{
		static final int MSG_UPDATEVIEW=1;
		static final int MSG_SHOWAD=2;
		static final int MSG_SHOWTOAST=3;

		@Override
		public void handleMessage(Message msg) {

			switch(msg.what){

			case MSG_UPDATEVIEW:{
				updateView();
				break;
			}
			case MSG_SHOWAD:{
				rLayout.setVisibility(View.VISIBLE);
				break;
			}
			case MSG_SHOWTOAST:{
				Bundle b=msg.getData();
				if(b!=null){
					String txt=b.getString("text");
					Toast.makeText(AtvTopView.this, txt, Toast.LENGTH_LONG).show();

				}
				break;

			}

			}
			super.handleMessage(msg);

		}


		void msg_updateView(){
			sendEmptyMessage(MSG_UPDATEVIEW);
		}
		void msg_showAd(){
			// (int)(Math.random()*3000) is 0 to 2999, so the delay is 500 to 3499 ms.
			sendEmptyMessageDelayed(MSG_SHOWAD,(int )(Math.random()*3000)+500);
		}
		void msg_showToast(String txt){
			Message msg=new Message();
			msg.what=MSG_SHOWTOAST;
			Bundle data=new Bundle();
			data.putString("text", txt);
			msg.setData(data);
			sendMessage(msg);
		}
	}
	
	
	/**
	 * Fetches the page list for block pageIndex/LOAD_REMOTE_EVERY_PAGE; success means only that
	 * getAllPages returned non-null.
	 */
	class SyncPagesDataTask extends AsyncTask<Integer, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			showDialog(SHOW_PROGRESS_DIALOG);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog(SHOW_PROGRESS_DIALOG);
			if(result){
				if(totalNums!=null){
					retryTimes=0;
					int mTotalNums=Integer.parseInt(totalNums);
					// Rounds the page count up: 100 items at 12 per page leave remainder 4, giving
					// 8+1=9 pages.
					if(mTotalNums%pageNum==0){
						totalPage=mTotalNums/pageNum;
					}
					else{
						totalPage=mTotalNums/pageNum+1;
					}
					new DownloadPage().execute();
				}
				
			}
			else{
				
				// Up to five retries follow the first failure, each a fresh task; then the refresh
				// button appears and the counter resets for the next attempt.
				if(retryTimes <5){    
					retryTimes++;
					new SyncPagesDataTask().execute();
					
				}else{
					
					retryTimes=0;
					Toast.makeText(AtvTopView.this, "Loading data failed.Please check the network is enable.", Toast.LENGTH_LONG).show();
					mRefresh.setVisibility(View.VISIBLE);
				}
				
			}
			// Cleared even when a retry was just scheduled; the retry's doInBackground sets it
			// again.
			syncing=false;
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			syncing=true;
			int bigPage=pageIndex/LOAD_REMOTE_EVERY_PAGE;
			String sBigPage=Integer.toString(bigPage);
			pageList = getAllPages(AtvTopView.this,cateName+"/",sBigPage,"AtvTopView");
			return pageList!= null;
		}
		
	}
	
}
/////////Note//////////
	/*getSize and getBitmap are called by adapter*/
