/*
 * Shows a remote image in an ImageView, first setting the default drawable and then replacing it
 * with a 150 by 150 scaled copy. If the local database holds the image, a static in-memory map is
 * checked first; on a miss, the stored bytes are decoded and scaled on a background thread and
 * handed back through a Handler. Otherwise Picasso downloads the image, the full-size bytes are
 * saved to the database, and the scaled copy is shown and added to the map. Callers use the static
 * LoadImage, which builds a one-use instance for each request.
 */
package com.drararen.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;

public class ImageLoader {

	Context context;
	ImageView imageView;
	String imageUrl;
	int defaultDrawable;
	DBHelper poondiAppDB;
	Bitmap bitmapToSet;
	Handler handler;
	/**
	 * Static and keyed by image URL, so every loader shares it. It is consulted only after the
	 * database reports the URL as stored.
	 */
	static HashMap<String, BitmapDrawable > bitmapHashMap=new HashMap<String, BitmapDrawable>();

	private ImageLoader(Context context, ImageView imageView,
			String imageUrl, int defaultDrawable) {
		poondiAppDB = new DBHelper(this.context);
		this.bitmapToSet = null;
		// A Handler created without a Looper is bound to the constructing thread, so the loader
		// must be built on a looper thread, such as the UI thread, for the image to be set there.
		this.handler = new Handler();
		
		this.context = context;
		this.imageView = imageView;
		this.imageUrl = imageUrl;
		this.defaultDrawable = defaultDrawable;
		this.poondiAppDB = new DBHelper(context);
	}
	
	public void LoadImage() {

		imageView.setImageResource(defaultDrawable);

		// A null or empty URL leaves the default drawable in place.
		if (!Utils.IsNullOrEmpty(imageUrl)) {

			// Cached images come from memory or the local database, others are downloaded
			if (poondiAppDB.isImageAvailable(this.imageUrl)) {

				if(bitmapHashMap.containsKey(imageUrl))
				{
					imageView.setImageDrawable(bitmapHashMap.get(imageUrl));
				}
				else{
					new BitmapLoaderThread(poondiAppDB.getImageByUrl(this.imageUrl)).start();
				}
			}

			else {

				Picasso.with(this.context).load(imageUrl)
						.placeholder(defaultDrawable).error(defaultDrawable)
						.into(keep(new Target() {

							@Override
							public void onBitmapLoaded(Bitmap bitmap,
									Picasso.LoadedFrom from) {

								// The database gets the full-size bitmap, while only the view and
								// the memory map get the 150 by 150 copy.
								poondiAppDB.insertImageData(imageUrl,
										Utils.getBytes(bitmap));
								Bitmap resized = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
								BitmapDrawable drawable=new BitmapDrawable(context.getResources(), resized);
								imageView.setImageDrawable(drawable);
								bitmapHashMap.put(imageUrl, drawable);
							}

							@Override
							public void onBitmapFailed(Drawable errorDrawable) {

							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {

							}
						}));

			}
		}
	}
	
	/**
	 * Picasso holds a target only weakly, so the view keeps it until the image is loaded.
	 */
	private Target keep(Target target) {
		imageView.setTag(target);
		return target;
	}

	public static void LoadImage(Context context, ImageView imageView,
			String imgUrl, int defaultDrawable) {
		
		if (imgUrl != null) {
			// Every occurrence of this marker is replaced with "https". A null URL passes through
			// and stops at the empty check.
			imgUrl = imgUrl.replace("fb_url", "https");
		}
		
		new ImageLoader(context, imageView, imgUrl, defaultDrawable).LoadImage();
					
	}
	
	Runnable ImageSetterRunnable = new Runnable() {

		@Override
		public void run() {
			// BitmapLoaderThread sets this field before posting the runnable, so the Handler
			// delivers the value after it is written.
			if (bitmapToSet != null) {
				BitmapDrawable drawable=new BitmapDrawable(context.getResources(), bitmapToSet);
				imageView.setImageDrawable(drawable);
				bitmapHashMap.put(imageUrl, drawable);
			}
		}
	};

	class BitmapLoaderThread extends Thread {
		
		byte[] data;
		
		public BitmapLoaderThread(byte[] data) {
			super();
			this.data = data;
		}

		@Override
		public void run() {
			super.run();
			Bitmap bitmap = Utils.getImage(data);
			// Decoding and scaling run off the UI thread, and the result reaches the view only
			// through the posted runnable.
			bitmapToSet = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
			handler.post(ImageSetterRunnable);
		}		
	}
	
	
}
