package com.belrera.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that shows a default bitmap and, given a URL, loads the picture there in the
 * background (the application's executor), processes it and keeps it in the application's image
 * cache.
 */
public class AsyncImageView extends ImageView {

	private RowImageProcessor imageProcessor;
	private int inDensity;
	private Bitmap defaultImageBitmap;
	private String url;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageProcessor(RowImageProcessor imageProcessor) {
		this.imageProcessor = imageProcessor;
	}

	public void setInDensity(int inDensity) {
		this.inDensity = inDensity;
	}

	public void setDefaultImageBitmap(Bitmap defaultImageBitmap) {
		this.defaultImageBitmap = defaultImageBitmap;
	}

	/**
	 * A null or empty URL leaves the default bitmap. A recycled row given a new URL before the
	 * old picture arrives does not show the old one.
	 */
	public void setUrl(final String url) {
		this.url = url;
		setImageBitmap(defaultImageBitmap);
		if (url == null || url.isEmpty()) {
			return;
		}
		final SequenceApplication application = SequenceApplication.getInstance();
		Bitmap cached = application.getImageCache().get(url);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		application.getExecutor().execute(new Runnable() {
			public void run() {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDensity = inDensity;
					InputStream in = new URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();
					if (bitmap == null) {
						return;
					}
					final Bitmap image = imageProcessor == null ? bitmap : imageProcessor.processImage(bitmap);
					application.getImageCache().put(url, image);
					post(new Runnable() {
						public void run() {
							if (url.equals(AsyncImageView.this.url)) {
								setImageBitmap(image);
							}
						}
					});
				} catch (Exception e) {
					// The default bitmap stays.
				}
			}
		});
	}
}
