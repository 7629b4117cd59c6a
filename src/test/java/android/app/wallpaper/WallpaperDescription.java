package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its method signatures;
 * android-all 35 lacks it, so WallpaperManager could not load in the sandbox. An empty class of
 * that name lets the shadow load; nothing uses it.
 */
public final class WallpaperDescription {
}
