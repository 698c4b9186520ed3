package com.brivato.wponlyn.atv;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow needs a class of a later SDK than 35; this
 * one replaces it (robolectric.properties) and keeps the bitmap that was set.
 */
@Implements(WallpaperManager.class)
public class RealWallpaper {
	static Bitmap bitmap;

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		RealWallpaper.bitmap = bitmap;
	}
}
