/*
 * Placeholder for android.app.wallpaper.WallpaperDescription, an Android SDK 36 class that
 * Robolectric 4.18.1's WallpaperManager shadow names. The tests run on SDK 35, which lacks it, so
 * this empty class on the test classpath alone lets WallpaperManager load there.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
