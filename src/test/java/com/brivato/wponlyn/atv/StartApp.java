package com.brivato.wponlyn.atv;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ContextWrapper;
import android.os.Looper;
import android.widget.GridView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.WallpaperServer;

/**
 * Starts the app: the wallpaper server stand-in on stubs/sample at the address of the
 * server_url setting, then AtvTab under Robolectric; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	static WallpaperServer serve() throws Exception {
		WallpaperServer server = new WallpaperServer(8765, new File("stubs/sample"));
		server.start();
		return server;
	}

	/** Launches AtvTab; the tab activities start through the framework's ActivityThread. */
	static AtvTab launch() {
		ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext",
				((ContextWrapper) RuntimeEnvironment.getApplication()).getBaseContext());
		return Robolectric.buildActivity(AtvTab.class).setup().get();
	}

	/** Launches AtvTab and returns its first tab, AtvLatest, once that has loaded. */
	static AtvLatest launchLatest() throws InterruptedException {
		AtvTab tab = launch();
		settle();
		return (AtvLatest) tab.getLocalActivityManager().getCurrentActivity();
	}

	/** Runs the main looper until the background tasks have been idle for a while. */
	static void settle() throws InterruptedException {
		for (int quiet = 0; quiet < 20; ) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(25);
		}
	}

	@Test
	public void start() throws Exception {
		WallpaperServer server = serve();
		AtvTab tab = launch();
		settle();
		AtvLatest latest = (AtvLatest) tab.getLocalActivityManager().getCurrentActivity();
		System.out.println("Tab " + tab.getTabHost().getCurrentTabTag() + " of "
				+ tab.getTabWidget().getTabCount() + ": " + latest.getClass().getSimpleName());
		System.out.println("Walls " + latest.totalNums + ", view page " + (latest.pageIndex + 1)
				+ " of " + latest.totalPage);
		int shown = 0;
		for (int i = 0; i < latest.mImageData.length; i++) {
			shown += latest.mImageData[i] != null ? 1 : 0;
		}
		System.out.println("Thumbnails shown: " + shown + " of "
				+ ((GridView) latest.findViewById(com.brivato.wponlyn.R.id.grid)).getCount());
		server.stop();
	}
}
