package android.app.wallpaper;

/** Stand-in for the API 36 class that Robolectric's ShadowWallpaperManager names (see README). */
public final class WallpaperDescription {
}
