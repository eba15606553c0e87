/*
 * loadImage either shows a cached bitmap at once or starts an AsyncTask. The task downloads the
 * bytes from the url passed through RestfulClient.resolve and decodes them at a reduced sample
 * size. It then caches the result and shows it on the main thread. The cache is static and keyed
 * by url and size, so one url at two sizes makes two entries.
 */
package com.weltavel.weltavel.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches images off the main thread, scaled down to about the size asked for, and keeps them in
 * a memory cache shared by every loader. A failed fetch leaves the view as it was.
 */
public class LazyLoader {

	/**
	 * With the default sizeOf, LruCache counts entries, so it holds at most 32 bitmaps whatever
	 * their byte size.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(32);

	private Context mContext;

	public LazyLoader(Context context) {
		mContext = context;
	}

	public void loadImage(final ImageView view, final String url, final int size) {
		// No tag is set for an empty url, so a pending load for the view's earlier url can still
		// fill it.
		if (url == null || url.length() == 0)
			return;

		// The view remembers the last url asked for, so a late answer for an older one is dropped.
		view.setTag(url);

		Bitmap cached = sCache.get(url + "@" + size);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}

		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(RestfulClient.resolve(url)).openStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int count; (count = in.read(buffer)) != -1; )
						body.write(buffer, 0, count);
					in.close();
					byte[] bytes = body.toByteArray();

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// This first pass reads only the width and height and decodes no pixels.
					BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

					// Halve the image while it stays at least the size asked for.
					int scale = 1;
					// Worked example: a 1000x800 image at size 200. Dividing by 2 gives 500x400,
					// so scale becomes 2. Dividing by 4 gives 250x200, so scale becomes 4.
					// Dividing by 8 gives 125, which fails, so inSampleSize is 4 and the bitmap
					// comes out at about 250x200.
					while (options.outWidth / (scale * 2) >= size && options.outHeight / (scale * 2) >= size)
						scale *= 2;

					options = new BitmapFactory.Options();
					options.inSampleSize = scale;
					return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null)
					return;

				// Cached even if the view has since moved to another url, so a later request for
				// this url hits the cache.
				sCache.put(url + "@" + size, bitmap);
				if (url.equals(view.getTag()))
					view.setImageBitmap(bitmap);
			}
		}.execute();
	}
}
