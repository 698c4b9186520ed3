/*
 * Base activity for the app's screens. It loads a native library on first use of the class,
 * declares the native methods found there, and holds shared constants and helpers. Subclasses
 * inherit an options menu whose clear item starts ClearCacheTask: a progress dialog appears, the
 * cache folder is deleted in the background, then the dialog is dismissed and the folder is
 * recreated empty. onCreate records the screen size, and a child result of RQ_EXIT with RESULT_OK
 * ends the process.
 */
package com.brivato.wponlyn.atv;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brivato.wponlyn.R;
import com.brivato.wponlyn.Wall;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AtvBase extends Activity {
	static final String AD_ID = "YOUR_AD_PUBLISHER_ID";
	static final int LOAD_REMOTE_EVERY_PAGE = 18;
	static final int LOAD_EVERY_PAGE_CATEGORY = 6;
	static final String APPS_LOCAL = "/sdcard/cache/";
	static final String PACKAGE_NAME = "com.brivato.wponlyn";
	static final String TYPE_WALLPAPER = "wallpaper";
	static final String TYPE_PICS = "pics";
	static final int RQ_ADD_FAVORITE = 1;
	static final int RQ_GOTO = 2;
	static final int RQ_EXIT = 3;

	static {
		// Runs once when the class is initialized, so the native methods are bound before any
		// instance calls them; if loading fails, class initialization throws UnsatisfiedLinkError.
		System.loadLibrary("test");
	}

	static final int DIALOG_CLEARING = 11;
	static final int TOP_BAR_HEIGHT = 50;
	static final int BOTTOM_BAR_HEIGHT = 50;

	static int total = 0;
	int indexNum = 0, contentLength = 0;
	static final int pageNum = 6;
	String totalStr = null;

	static final int IMAGE_SIZE_MIU = 20;
	static final String IMAGE_NAME_FIRST = "/";
	static final String IMAGE_NAME_END = ".jpg";

	public native InputStream mIConnect(Context con, String urlPart1String,
			String urlPart2String);

	public native InputStream mTConnect(Context con, String urlPart1String,
			String urlPart2String);

	public native ArrayList<String> getAllPages(Context con,
			String urlPart1String, String urlPart2String, String urlPart3String);

	public native ArrayList<Wall> getPageData(Context con, String url);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getScreenInfo();
	}

	public native int printLength(int data);

	public native byte[] newData(int size);

	public native byte[] newDataA(int size);

	public native byte[] newDataB();

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, so the dialog
	 * shown first is dismissed only after deletion ends.
	 */
	class ClearCacheTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_CLEARING);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog(DIALOG_CLEARING);
			// delFolder also removes the folder itself, so it is recreated here, e.g.
			// "/sdcard/cache/com.brivato.wponlyn/", leaving an empty cache folder.
			String folderName = APPS_LOCAL + PACKAGE_NAME + File.separator;
			File app_local_path = new File(folderName);
			if (!app_local_path.exists()) {
				app_local_path.mkdirs();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String path = APPS_LOCAL + PACKAGE_NAME + File.separator;
			delFolder(path);
			return true;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CLEARING:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setMessage("Clearing Data...");
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	int screenWidth, screenHeight;

	void getScreenInfo() {

		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// With density fixed at 1.0 the rounding leaves pixel counts unchanged, e.g. a width of
		// 480 stays 480.
		float density = 1.0F;

		screenWidth = Math.round(dm.widthPixels * density);
		screenHeight = Math.round(dm.heightPixels * density);

	}

	/**
	 * Deletes the files in path and, through delFolder, every subdirectory, but keeps path itself.
	 * Returns false when path is missing or not a directory, otherwise true only if at least one
	 * subdirectory was found.
	 */
	public static boolean delAllFile(String path) {
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids a doubled separator, e.g. "/a/" plus "b" gives "/a/b".
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// The subdirectory is emptied before delFolder removes it, because File.delete
				// fails on a non-empty directory.
				delAllFile(path + "/" + tempList[i]);
				delFolder(path + "/" + tempList[i]);
				flag = true;
			}

		}
		return flag;
	}

	/**
	 * Exceptions are printed and swallowed, so callers get no error signal.
	 */
	public static void delFolder(String folderPath) {
		try {
			delAllFile(folderPath);
			File myFilePath = new File(folderPath);
			myFilePath.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void fullScreen() {
		// requestWindowFeature only works before setContentView, so subclasses must call this
		// early in onCreate.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	void showToast(int id, String txt) {

		Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Checked before super, so the process ends at once.
		if (requestCode == RQ_EXIT && resultCode == Activity.RESULT_OK) {
			System.exit(0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public String inputStream2String(InputStream is) throws Exception {
		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(
				is, "UTF-8"));
		StringBuilder data = new StringBuilder();
		String line;
		// readLine drops line breaks, so lines are joined with no separator: "a\nb" becomes "ab".
		while ((line = bufferReader.readLine()) != null) {
			data.append(line);
		}
		return data.toString();
	}

	public static boolean isEmptyString(String string) {
		return string == null || string.length() < 1;
	}

	/**
	 * eg: 1223 ret:true eg:abdsf3Khd ret:false eg: 2837wjfkldk ret:false
	 */
	public static boolean isNumeric(String str) {
		// The star allows zero digits, so an empty string also returns true.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear:
			new ClearCacheTask().execute();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	String removePercent(String str) {
		if (str != null) {
			// E.g. "75%" becomes "75"; null comes back as null.
			return str.replace("%", "");
		}
		return str;
	}
}
