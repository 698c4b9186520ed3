/*
 * Shows one image full screen, taken from a cache file under app_local or downloaded through
 * mIConnect, with buttons to zoom, save it to a chosen folder or set it as wallpaper. onCreate
 * reads the link and type from the intent, cuts the link down to its last path segment and starts
 * DownloadTask, which loads mBitmap off the UI thread; onPostExecute then sizes the ImageView from
 * screenWidth and the bitmap's height-to-width ratio. The static progress and stopDownload fields
 * are shared by the download loop and MyHandler, which polls progress once a second for the
 * progress bar. The buttons act only while clickable is true, which happens after a successful
 * load.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.brivato.wponlyn.DirectoryPicker;
import com.brivato.wponlyn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AtvImage extends AtvBase {

	/**
	 * Dialog ids passed to showDialog and dismissDialog and resolved in onCreateDialog.
	 */
	static final int SHOW_PROGRESS_DIALOG = 31;
	static final int SHOW_ALERT_DIALOG = 32;
	String link = null;
	String mPath = null;
	int zoomLevel = 0;
	/**
	 * Height-to-width ratio of the loaded bitmap; zooming multiplies it by the new width to keep
	 * the aspect. It stays 0 until the first load.
	 */
	float h2w = 0;

	Bitmap mBitmap = null;
	MyHandler mHandler = new MyHandler();
	/**
	 * Gates the zoom, save and wallpaper buttons; it is cleared while a download runs and set when
	 * one succeeds.
	 */
	boolean clickable = false;
	String type = null;
	WebView mWebView;
	ProgressBar mProgress, mProgressSmall;
	ImageView mImage;
	static boolean isOk = false;
	ImageButton mSave, mWallpaper, mZoomIn, mZoomOut, mRefresh;
	String h, w, id;
	/**
	 * These are static, so they outlive an instance; initData resets progress and retry. progress
	 * is written by the download thread and read by MyHandler on the main thread.
	 */
	static int retry = 0;
	static int progress = 0;
	static boolean stopDownload = false;
	float screenWidth, screenHeight;
	String app_local = APPS_LOCAL;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before setContentView, so both window calls precede it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);

		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		// Lookup your LinearLayout assuming it's been given
		// the attribute android:id="@+id/mainLayout"
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		initData();
		// initView must run before the task starts, because DownloadTask.onPreExecute uses
		// mProgress.
		initView();
		if (link != null) {
			// mPath still holds the full link; link becomes a bare file name, e.g. "a/b%20c.jpg"
			// turns into "b20c.jpg", and that name keys the cache file.
			link = link.replace("%", "");
			int start = link.lastIndexOf("/");
			if (start != -1)
				link = link.substring(start + 1);
			new DownloadTask().execute("");
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();

		// Recycling frees the bitmap's pixel memory at once instead of waiting for collection.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		super.onDestroy();
	}

	/**
	 * Runs a self-rescheduling poll: each message updates the bar and queues the next one a second
	 * later while progress is below 100 and no stop was requested, so the loop ends by itself.
	 */
	class MyHandler extends Handler {
		static final int SHOW_DOWNLOAD_PROGRESS = 1;

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOW_DOWNLOAD_PROGRESS:
				if (progress < 100 && !stopDownload) {
					showDownloadProgress();
				}
				mProgress.setProgress(progress);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		public void showDownloadProgress() {
			this.sendEmptyMessageDelayed(SHOW_DOWNLOAD_PROGRESS, 1000);
		}
	}

	void initData() {
		app_local = APPS_LOCAL + PACKAGE_NAME + "/";
		Intent intent = getIntent();
		if (intent != null) {
			link = intent.getStringExtra("link");
			type = intent.getStringExtra("type");
			// Keeps the unmodified link; the refresh button checks it for null and the save
			// handler uses its last segment as the file name.
			mPath = link;
		}

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// widthPixels is already in pixels, so density stays 1. For example, 480 px gives 480.5.
		final float density = 1.0f;
		screenWidth = outMetrics.widthPixels * density + 0.5f;
		screenHeight = outMetrics.heightPixels * density + 0.5f;
		// Reset here because the static values would otherwise carry over from an earlier
		// instance.
		progress = 0;
		retry = 0;
	}

	void initView() {
		mImage = (ImageView) findViewById(R.id.image);
		mProgressSmall = (ProgressBar) findViewById(R.id.image_progress_small);
		mProgress = (ProgressBar) findViewById(R.id.image_progress);
		mWallpaper = (ImageButton) findViewById(R.id.image_wallpaper);
		mWallpaper.setOnClickListener(mOnClickListener);
		mSave = (ImageButton) findViewById(R.id.image_save);
		mSave.setOnClickListener(mOnClickListener);
		mZoomIn = (ImageButton) findViewById(R.id.image_zoomin);
		mZoomIn.setOnClickListener(mOnClickListener);
		mZoomOut = (ImageButton) findViewById(R.id.image_zoomout);
		mZoomOut.setOnClickListener(mOnClickListener);
		mRefresh = (ImageButton) findViewById(R.id.image_refresh);
		mRefresh.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_refresh:
				// The refresh button hides itself; DownloadTask shows it again only on failure.
				if (mPath != null) {
					new DownloadTask().execute();
					mRefresh.setVisibility(View.GONE);
				}
				break;
			case R.id.image_zoomin:
				if (clickable)
					zoomIn();
				break;
			case R.id.image_zoomout:
				if (clickable)
					zoomOut();
				break;
			case R.id.image_wallpaper:
				if (clickable && mBitmap != null) {

					int width = mBitmap.getWidth();
					int height = mBitmap.getHeight();

					// Scales so the bitmap height fills the screen height and the width keeps the
					// ratio; e.g. a 500x800 bitmap with screenHeight 1280.5 gives zy about 1.6 and
					// about 800x1280.
					float zy = screenHeight / height;

					Matrix mt = new Matrix();
					mt.postScale(zy, zy);
					Bitmap bitmap = Bitmap.createBitmap(mBitmap, 0, 0, width,
							height, mt, true);
					if (bitmap != null) {
						try {
							// Any exception here is only printed, so the toast appears only after
							// setWallpaper returns.
							setWallpaper(bitmap);
							bitmap.recycle();
							Toast.makeText(AtvImage.this, "Set Wallpaper Done!",
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case R.id.image_save:
				if (clickable) {
					Intent i = new Intent(AtvImage.this, DirectoryPicker.class);
					i.putExtra("com.appbun.DirectoryPicker.filename", "aaa");
					// Request code 1 is matched in onActivityResult, which writes the file into
					// the picked folder.
					startActivityForResult(i, 1);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Levels run from 0 to 8 and scale = 1 + 0.5 * level, so the width spans 1 to 5 screen widths;
	 * e.g. going from level 2 to 3 gives 2.5, about 1201 px on a 480.5 px screen.
	 */
	private void zoomIn() {
		if (zoomLevel < 8 && zoomLevel >= 0) {
			zoomLevel++;
			float scale = (float) (1 + 0.5 * zoomLevel);
			ViewGroup.LayoutParams params = mImage.getLayoutParams();
			params.width = (int) (screenWidth * scale);
			params.height = (int) (screenWidth * h2w * scale);
			mImage.setLayoutParams(params);
		}
	}

	/**
	 * Mirrors zoomIn and stops at level 0, where the image is exactly one screen width wide.
	 */
	private void zoomOut() {
		if (zoomLevel <= 8 && zoomLevel > 0) {
			zoomLevel--;
			float scale = (float) (1 + 0.5 * zoomLevel);
			ViewGroup.LayoutParams params = mImage.getLayoutParams();
			params.width = (int) (screenWidth * scale);
			params.height = (int) (screenWidth * h2w * scale);
			mImage.setLayoutParams(params);
		}
	}

	String syncRemoteData(String link) {
		return null;
	}

	class SyncData extends AsyncTask<String, Bitmap, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(SHOW_PROGRESS_DIALOG);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog(SHOW_PROGRESS_DIALOG);
			if (result) {

				new DownloadTask().execute();
				clickable = true;
			} else {
				Toast.makeText(AtvImage.this, "Download failed,try again.",
						Toast.LENGTH_LONG).show();
				mRefresh.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			clickable = false;
			mPath = syncRemoteData(link);
			return mPath != null;
		}

	}

	/**
	 * Keeps the leading slash of the last segment, the same naming as checkFileExist and
	 * downloadImage, so all three must change together.
	 */
	Bitmap getImageLocal(String id) {
		int start = id.lastIndexOf("/");
		if (start != -1)
			id = id.substring(start);
		String fileName = app_local + id + "_b.dat";
		Bitmap bitmap = null;
		File file = new File(fileName);
		// A cache file of 400 bytes or less is not decoded; the image is downloaded again instead.
		if ((int) file.length() > 400) {
			bitmap = BitmapFactory.decodeFile(fileName);
		} else {
			bitmap = downloadImage(id, 0);
		}
		return bitmap;
	}

	/**
	 * True for any existing cache file, even a small one; getImageLocal then falls back to a
	 * download.
	 */
	boolean checkFileExist(String id) {
		int start = id.lastIndexOf("/");
		if (start != -1)
			id = id.substring(start);
		String fileName = app_local + id + "_b.dat";
		File file = new File(fileName);
		return file.exists();
	}

	class DownloadTask extends AsyncTask<String, Bitmap, Boolean> {

		@Override
		protected void onPreExecute() {

			mProgress.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			mProgress.setVisibility(View.GONE);
			if (result) {
				mImage.setImageBitmap(mBitmap);
				h2w = (float) mBitmap.getHeight() / mBitmap.getWidth();
				// Every successful load resets the zoom to level 2, i.e. scale 2.0, so the image
				// starts twice the screen width wide.
				zoomLevel = 2;
				float scale = (float) (1.0 + 0.5 * zoomLevel);
				ViewGroup.LayoutParams params = mImage.getLayoutParams();
				params.width = (int) (screenWidth * scale);
				params.height = (int) (screenWidth * h2w * scale);
				mImage.setLayoutParams(params);
				clickable = true;
			} else {
				Toast.makeText(AtvImage.this, "Download failed,try again.",
						Toast.LENGTH_LONG).show();
				// Setting the flag also ends MyHandler's polling loop.
				stopDownload = true;
				mRefresh.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Cleared so that a refresh after a failure or a back press can download again.
			stopDownload = false;
			boolean result = false;
			clickable = false;
			if (checkFileExist(link)) {
				mBitmap = getImageLocal(link);
			} else
				mBitmap = downloadImage(link, 0);

			if (mBitmap != null) {
				int initWidth = mBitmap.getWidth();
				int initHeight = mBitmap.getHeight();
				// drop the bottom 20 pixel rows of the image
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, initWidth,
						initHeight - 20);
				result = true;
			}
			return result;
		}
	}

	/**
	 * Reads the whole body into an array sized by contentLength, writes it to the cache file and
	 * decodes it; on a null result it calls itself again, giving at most four attempts unless
	 * stopDownload is set.
	 */
	private Bitmap downloadImage(String path, int retryTimes) {
		Bitmap bitmap = null;
		try {
			// Reset so that a length left over from an earlier call cannot pass the check below.
			contentLength = 0;

			InputStream is = mIConnect(this, path, type);
			// A body of unknown or zero length is not read at all, which leaves bitmap null and
			// leads to a retry.
			if (is != null && contentLength > 0
					&& contentLength <= Integer.MAX_VALUE) {
				byte[] buffer = new byte[1024];
				byte[] data = new byte[contentLength];
				int r = 0;
				int pos = 0;
				// Starts the once-a-second progress poll in MyHandler.
				mHandler.showDownloadProgress();
				while ((r = is.read(buffer)) != -1) {
					if (stopDownload) {
						break;
					}
					// Stops instead of overflowing data when the stream delivers more than
					// contentLength bytes.
					if (r > data.length - pos) {
						break;
					}
					System.arraycopy(buffer, 0, data, pos, r);
					pos += r;
					// The float division avoids integer truncation to 0; e.g. 51200 of 204800
					// bytes gives 25.
					progress = (int) (100 * ((float) pos / contentLength));
				}
				is.close();

				// The file is written and decoded only when the stream reached its end after
				// contentLength bytes. A stop, a short or an overlong body leaves bitmap null.
				if (r == -1 && pos == data.length) {

					String fileN = path;
					try {
						int start = fileN.lastIndexOf("/");
						if (start != -1)
							fileN = fileN.substring(start);
						// If writing fails the file is deleted, but decoding below still uses the
						// bytes in memory.
						String fileName = app_local + fileN + "_b.dat";
						File file = new File(fileName);
						if (!file.exists())
							file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(data);
						} catch (Exception e) {
							file.delete();
							e.printStackTrace();
						} finally {
							fos.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A 16 KB scratch buffer for the decoder to use.
					options.inTempStorage = new byte[16 * 1024];
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
							options);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (bitmap == null && retryTimes < 3 && !stopDownload)
			bitmap = downloadImage(path, retryTimes + 1);
		return bitmap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Setting the flag breaks a running read loop and blocks further retries before the
			// activity finishes.
			stopDownload = true;
			finish();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one used by the save button.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			final String dir = data.getStringExtra("M_DIR");
			try {
				if (mPath != null) {
					int start = mPath.lastIndexOf("/");
					if (start != -1)
						mPath = mPath.substring(start + 1);
					// The name is appended directly, so the file lands inside dir only if M_DIR
					// ends with a separator.
					String fileName = dir + mPath;
					File imageFile = new File(fileName);
					FileOutputStream outFile = new FileOutputStream(imageFile);
					try {
					if (mBitmap != null) {
						// Always writes JPEG at quality 100, whatever the file name's extension.
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								outFile);
						// Asks the media scanner to index the new file so galleries can list it.
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
										.fromFile(imageFile)));
						Toast.makeText(AtvImage.this, "Save Picture Done",
								Toast.LENGTH_LONG).show();
					}
					} finally {
					outFile.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SHOW_PROGRESS_DIALOG:
			ProgressDialog p = new ProgressDialog(this);
			p.setTitle("Loading");
			p.setMessage("Please Wait");
			dialog = p;
			break;
		case SHOW_ALERT_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(
							"Do you want to exit "
									+ getString(R.string.app_name) + "?")
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.exit(0);
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
