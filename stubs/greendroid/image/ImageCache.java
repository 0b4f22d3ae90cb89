package greendroid.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrera.android.SequenceApplication;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * STAND-IN for GreenDroid's ImageCache: bitmaps kept in memory by URL, softly held, and dropped
 * when the application reports low memory.
 */
public class ImageCache implements SequenceApplication.OnLowMemoryListener {

	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public ImageCache(Context context) {
		((SequenceApplication) context.getApplicationContext()).registerOnLowMemoryListener(this);
	}

	public synchronized Bitmap get(String url) {
		SoftReference<Bitmap> reference = cache.get(url);
		return reference == null ? null : reference.get();
	}

	public synchronized void put(String url, Bitmap bitmap) {
		cache.put(url, new SoftReference<Bitmap>(bitmap));
	}

	public synchronized void onLowMemoryReceived() {
		cache.clear();
	}
}
