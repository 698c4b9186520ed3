package com.brivato.wponlyn.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brivato.wponlyn.GlobalValue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	WallpaperServer server;

	@Before
	public void serve() throws Exception {
		server = StartApp.serve();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void latestShowsSixThumbnailsAndCachesThem() throws Exception {
		AtvLatest latest = StartApp.launchLatest();
		assertEquals("40", latest.totalNums);
		assertEquals(7, latest.totalPage);
		for (int i = 0; i < 6; i++) {
			assertNotNull(latest.mImageData[i]);
		}
		File cached = new File(latest.app_local + "latest_wallpaperslatest-00_thumb.dat");
		assertTrue(cached.length() > 1024);
		server.stop();
		assertNotNull(latest.getImageLocal("latest-00.png", "latest_wallpaperslatest-00"));
	}

	@Test
	public void tappedThumbnailOpensBigImage() throws Exception {
		AtvLatest latest = StartApp.launchLatest();
		latest.mGrid.performItemClick(null, 1, 1);
		Intent intent = shadowOf(latest).getNextStartedActivity();
		assertEquals("big/latest-01.png", intent.getStringExtra("link"));
		AtvImage image = Robolectric.buildActivity(AtvImage.class, intent).setup().get();
		StartApp.settle();
		assertNotNull(image.mBitmap);
		assertTrue(new File(image.app_local + "latest-01.png_b.dat").exists());
	}

	@Test
	public void categoryTapReachesAtvCategoryThroughGlobalValue() throws Exception {
		AtvTab tab = StartApp.launch();
		tab.getTabHost().setCurrentTab(3);
		AtvCategoriesList list = (AtvCategoriesList) tab.getLocalActivityManager().getCurrentActivity();
		list.mList.performItemClick(null, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals("/3d-desktop-wallpapers", ((GlobalValue) list.getApplicationContext()).getCategory());
		AtvCategory category = Robolectric.buildActivity(AtvCategory.class, intent).setup().get();
		StartApp.settle();
		assertEquals("7", category.totalNums);
		assertNotNull(category.mImageData[5]);
	}
}
