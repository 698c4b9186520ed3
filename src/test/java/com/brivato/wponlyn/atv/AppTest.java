/*
 * Robolectric tests that drive the wallpaper app against a local WallpaperServer: before each test
 * the app cache is deleted and a server started, and after it the server is stopped. Tests launch
 * AtvTab through StartApp, act on views, menus or keys, then call StartApp.settle so downloads and
 * posted work finish before asserting. Several stop the server mid-test to show that cached files
 * or retry paths take over, and tapThumbnail and open chain the Latest grid to AtvImage.
 */
package com.brivato.wponlyn.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.brivato.wponlyn.DirectoryPicker;
import com.brivato.wponlyn.GlobalValue;
import com.brivato.wponlyn.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	WallpaperServer server;

	@Before
	public void serve() throws Exception {
		// With the app folder gone, no test sees thumbnails or images cached by an earlier one.
		AtvBase.delFolder(AtvBase.APPS_LOCAL + AtvBase.PACKAGE_NAME + "/");
		server = StartApp.serve();
	}

	@After
	public void stop() {
		// Tests that restart the server reassign this field, so this stops whichever one is live.
		server.stop();
	}

	@Test
	public void latestShowsSixThumbnailsAndCachesThem() throws Exception {
		AtvLatest latest = StartApp.launchLatest();
		assertEquals("40", latest.totalNums);
		// The sample latest list has 40 images and a view page shows six, so 40/6 rounds up to 7
		// pages.
		assertEquals(7, latest.totalPage);
		for (int i = 0; i < 6; i++) {
			assertNotNull(latest.mImageData[i]);
		}
		assertTrue(latest.mGrid.getHeight() > 0);
		// Thumbnails are three eighths of the screen width tall, e.g. 480 wide gives 180.
		assertEquals(latest.screenWidth * 3 / 8, latest.mImageData[0].getHeight());
		File cached = new File(latest.app_local + "latest_wallpaperslatest-00_thumb.dat");
		// The cache name joins list folder, image name and _thumb.dat; over 1 KB shows real image
		// data was written.
		assertTrue(cached.length() > 1024);
		server.stop();
		// With the server down, the thumbnail can only come from that cache file.
		assertNotNull(latest.getImageLocal("latest-00.png", "latest_wallpaperslatest-00"));
	}

	@Test
	public void tappedThumbnailOpensBigImage() throws Exception {
		Intent intent = tapThumbnail();
		// Position 1 is the second wallpaper, latest-01, and the intent carries its big address.
		assertEquals("big/latest-01.png", intent.getStringExtra("link"));
		AtvImage image = open(intent);
		assertNotNull(image.mBitmap);
		assertTrue(new File(image.app_local + "latest-01.png_b.dat").exists());
		server.stop();
		// A second AtvImage opened with the server stopped must load from the _b.dat cache.
		assertNotNull(open(intent).mBitmap);
	}

	/** Taps the Latest tab's second thumbnail and returns the intent that the tap starts. */
	static Intent tapThumbnail() throws Exception {
		AtvLatest latest = StartApp.launchLatest();
		latest.mGrid.performItemClick(null, 1, 1);
		return shadowOf(latest).getNextStartedActivity();
	}

	/** Starts AtvImage with the intent and waits for its download. */
	static AtvImage open(Intent intent) throws Exception {
		AtvImage image = Robolectric.buildActivity(AtvImage.class, intent).setup().get();
		StartApp.settle();
		return image;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void zoomStaysWithinLevelsZeroToEight() throws Exception {
		AtvImage image = open(tapThumbnail());
		assertEquals(image.getResources().getDisplayMetrics().widthPixels, image.screenWidth, 1);
		for (int i = 0; i < 8; i++) {
			image.mZoomIn.performClick();
		}
		// Eight zoom-in presses reach level 8, where the image is five screen widths wide.
		assertEquals(8, image.zoomLevel);
		assertEquals((int) (image.screenWidth * 5), image.mImage.getLayoutParams().width);
		for (int i = 0; i < 10; i++) {
			image.mZoomOut.performClick();
		}
		// Ten zoom-out presses, two more than needed, stop at level 0, one screen width.
		assertEquals(0, image.zoomLevel);
		assertEquals((int) image.screenWidth, image.mImage.getLayoutParams().width);
	}

	@Test
	public void wallpaperButtonSetsImageScaledToScreenHeight() throws Exception {
		AtvImage image = open(tapThumbnail());
		image.mWallpaper.performClick();
		// RealWallpaper keeps the bitmap given to WallpaperManager, so its height can be checked
		// against the screen.
		assertEquals(image.screenHeight, RealWallpaper.bitmap.getHeight(), 1);
		assertEquals("Set Wallpaper Done!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesPictureToFolderChosenInDirectoryPicker() throws Exception {
		AtvImage image = open(tapThumbnail());
		image.mSave.performClick();
		// Save starts DirectoryPicker for a result; that intent is reused to build the picker and
		// to return its answer.
		Intent pick = shadowOf(image).getNextStartedActivityForResult().intent;
		File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
		// The folder must exist before the picker is set up, since its onCreate lists folders
		// once.
		folder.mkdirs();
		DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, pick).setup().get();
		int at = 0;
		// The search finds the Pictures row wherever it falls among the other folders.
		while (!"Pictures".equals(picker.getListAdapter().getItem(at))) {
			at++;
		}
		picker.getListView().performItemClick(null, at, 0);
		picker.findViewById(R.id.btnChoose).performClick();
		assertEquals(folder.getAbsolutePath() + "/",
				shadowOf(picker).getResultIntent().getStringExtra("M_DIR"));
		// Handing the picker's result back to AtvImage is what makes it write the picture there.
		shadowOf(image).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertTrue(new File(folder, "latest-01.png").length() > 0);
		assertEquals("Save Picture Done", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void imageDownloadFailureShowsRefreshThatRetries() throws Exception {
		Intent intent = tapThumbnail();
		// Stopping the server after the tap but before AtvImage starts makes its download fail.
		server.stop();
		AtvImage image = open(intent);
		assertNull(image.mBitmap);
		assertEquals("Download failed,try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, image.mRefresh.getVisibility());
		server = StartApp.serve();
		image.mRefresh.performClick();
		StartApp.settle();
		assertNotNull(image.mBitmap);
	}

	@Test
	public void backInImageStopsDownloadAndCloses() throws Exception {
		AtvImage image = open(tapThumbnail());
		image.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The static flag tells the running download to stop when the image screen closes.
		assertTrue(AtvImage.stopDownload);
		assertTrue(image.isFinishing());
	}

	@Test
	public void backOnListAsksToExitAndNoStays() throws Exception {
		AtvLatest latest = StartApp.launchLatest();
		latest.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button only dismisses the exit dialog and keeps the activity running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StartApp.settle();
		assertFalse(dialog.isShowing());
		assertFalse(latest.isFinishing());
	}

	@Test
	public void clearCacheEmptiesAndRecreatesFolder() throws Exception {
		AtvLatest latest = StartApp.launchLatest();
		shadowOf(latest).clickMenuItem(R.id.clear);
		StartApp.settle();
		File folder = new File(latest.app_local);
		assertTrue(folder.isDirectory());
		// Clearing empties the cache folder but leaves it in place for later downloads.
		assertEquals(0, folder.list().length);
	}

	@Test
	public void listLoadFailureRetriesThenRefreshLoads() throws Exception {
		server.stop();
		AtvLatest latest = StartApp.launchLatest();
		// The failed list load leaves totalNums unset and shows the refresh button.
		assertNull(latest.totalNums);
		assertEquals(View.VISIBLE, latest.mRefresh.getVisibility());
		server = StartApp.serve();
		latest.mRefresh.performClick();
		StartApp.settle();
		assertEquals("40", latest.totalNums);
		assertNotNull(latest.mImageData[5]);
	}

	@Test
	public void pagingCrossesDataPagesAndPageLists() throws Exception {
		server.stop();
		File list = new File("target/many/latest_wallpapers");
		list.mkdirs();
		for (int i = 0; i < 115; i++) {
			File copy = new File(list, String.format("many-%03d.png", i));
			// Copies are made only when missing, so later runs reuse them.
			if (!copy.exists()) {
				Files.copy(new File("stubs/sample/latest_wallpapers/latest-00.png").toPath(), copy.toPath());
			}
		}
		// Same port 8765 as serve, so the app still reaches the server; the earlier stop freed it.
		server = new WallpaperServer(8765, new File("target/many"));
		server.start();
		AtvLatest latest = StartApp.launchLatest();
		// 115 images at six per view page round up to 20 pages.
		assertEquals(20, latest.totalPage);
		for (int i = 0; i < 6; i++) {
			latest.mNext.performClick();
			StartApp.settle();
		}
		// Six Next presses reach view page 6, images 36 to 41, which lie in data page 1 starting
		// at many-036.
		assertEquals("big/many-036.png", latest.mData.get(0).big);
		assertNotNull(latest.mImageData[5]);
		latest.pageIndex = 17;
		latest.mNext.performClick();
		StartApp.settle();
		// pageIndex 17 then Next gives view page 18, image 108, data page 3, which only the second
		// page list (pages 3 to 5) names.
		assertEquals("big/many-108.png", latest.mData.get(0).big);
		latest.mPrev.performClick();
		StartApp.settle();
		// Prev returns to view page 17, images 102 to 107, in data page 2 of the first list,
		// starting at many-072.
		assertEquals("big/many-072.png", latest.mData.get(0).big);
		assertNotNull(latest.mImageData[5]);
	}

	@Test
	public void selectedTabIsHighlightedAndBackIsConsumed() throws Exception {
		AtvTab tab = StartApp.launch();
		tab.getTabHost().setCurrentTab(2);
		StartApp.settle();
		assertEquals(R.drawable.tab_new, shadowOf(tab.getTabWidget().getChildAt(0).getBackground()).getCreatedFromResId());
		// The selected tab shows its _s drawable while the others keep their plain one.
		assertEquals(R.drawable.tab_stars_s, shadowOf(tab.getTabWidget().getChildAt(2).getBackground()).getCreatedFromResId());
		// AtvTab consumes back, returning true and staying open.
		assertTrue(tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(tab.isFinishing());
	}

	@Test
	public void hotTabShowsTopWallpapers() throws Exception {
		AtvTab tab = StartApp.launch();
		tab.getTabHost().setCurrentTab(1);
		StartApp.settle();
		// Tab content activities come from the LocalActivityManager that AtvTab hosts.
		AtvTop top = (AtvTop) tab.getLocalActivityManager().getCurrentActivity();
		// The sample top list holds 8 images, so slot 5 still has a thumbnail.
		assertEquals("8", top.totalNums);
		assertEquals(top.screenWidth * 3 / 8, top.mImageData[5].getHeight());
	}

	@Test
	public void starTabShowsTopViewWallpapers() throws Exception {
		AtvTab tab = StartApp.launch();
		tab.getTabHost().setCurrentTab(2);
		StartApp.settle();
		AtvTopView topView = (AtvTopView) tab.getLocalActivityManager().getCurrentActivity();
		assertEquals("8", topView.totalNums);
		assertEquals(topView.screenWidth * 3 / 8, topView.mImageData[5].getHeight());
	}

	@Test
	public void categoryTapReachesAtvCategoryThroughGlobalValue() throws Exception {
		AtvTab tab = StartApp.launch();
		tab.getTabHost().setCurrentTab(3);
		AtvCategoriesList list = (AtvCategoriesList) tab.getLocalActivityManager().getCurrentActivity();
		list.mList.performItemClick(null, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Tapping the first category stores its path in GlobalValue before AtvCategory starts.
		assertEquals("/3d-desktop-wallpapers", ((GlobalValue) list.getApplicationContext()).getCategory());
		// Started by hand from the captured intent, AtvCategory must report that category's 7
		// images.
		AtvCategory category = Robolectric.buildActivity(AtvCategory.class, intent).setup().get();
		StartApp.settle();
		assertEquals("7", category.totalNums);
		assertEquals(category.screenWidth * 3 / 8, category.mImageData[5].getHeight());
	}
}
