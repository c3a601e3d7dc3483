/*
 * Keeps one process-wide pool of screen-sized PageTexture bitmaps used to capture views as
 * textures. getInstance lazily builds that pool from the application context, and the first
 * caller's poolId is kept for every texture it makes. The pool starts with two bitmaps and is
 * rebuilt when a configuration change alters the display size. While trimOnMemoryEvents is set, it
 * also empties on activity stop and refills on start. screenshotFromPool and obtain take bitmaps
 * out of the pool, createScreenshot allocates a fresh one, and release puts a texture back.
 */
package flipboard.app.flipping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;

import flipboard.toolbox.ActivityTracker;

import java.util.LinkedList;

public final class ScreenshotPool {
	private int viewWidth;
	private int viewHeight;
	private final int poolId;
	private final LinkedList<PageTexture> bitmaps;
	private static ScreenshotPool instance;
	/**
	 * When true, the pool drops its bitmaps when an activity stops and allocates two again when
	 * one starts.
	 */
	public static boolean trimOnMemoryEvents = false;
	/**
	 * Called with the error before fillPool retries a failed allocation once. fillPool copies it
	 * into a local first, so the null check and the call see the same listener.
	 */
	public static rx.functions.Action1<OutOfMemoryError> oomListener;

	private ScreenshotPool(Context context, int poolId) {
		this.poolId = poolId;
		viewWidth = context.getResources().getDisplayMetrics().widthPixels;
		viewHeight = context.getResources().getDisplayMetrics().heightPixels;
		this.bitmaps = new LinkedList<PageTexture>();
		fillPool(2);

		ActivityTracker.instance.getEvents().subscribe(new rx.functions.Action1<ActivityTracker.ActivityEvent>() {

			@Override
			public void call(ActivityTracker.ActivityEvent event) {
				onActivityEvent(event);
			}

			public void onActivityEvent(ActivityTracker.ActivityEvent event) {
				if (trimOnMemoryEvents) {
					if (event instanceof ActivityTracker.ActivityEvent.ActivityStopped) {
						bitmaps.clear();
					}
					else if (event instanceof ActivityTracker.ActivityEvent.ActivityStarted) {
						fillPool(2);
					}
				}
			}
		});

		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				updateSize(metrics.widthPixels, metrics.heightPixels);
			}

		}, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
	}


	/**
	 * Synchronized on the class so concurrent first calls create only one pool. Later calls ignore
	 * their arguments and return the existing instance.
	 */
	public synchronized static ScreenshotPool getInstance(Context context, int poolId) {
		if (instance == null) {
			instance = new ScreenshotPool(context.getApplicationContext(), poolId);
		}
		return instance;
	}

	/**
	 * Pools a texture only while fewer than two are held and it can hold the current view size;
	 * otherwise it is simply dropped. Does nothing before getInstance has run.
	 */
	public static void release(PageTexture bitmap) {
		if (instance != null) {
			if (instance.bitmaps.size() < 2) {
				if (bitmap.canHold(instance.viewWidth, instance.viewHeight)) {
					synchronized (instance.bitmaps) {
						instance.bitmaps.add(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Driven by the configuration-change receiver. On a new size the held bitmaps no longer fit,
	 * so they are discarded and two new ones are made.
	 */
	void updateSize(int w, int h) {
		if (viewWidth != w || viewHeight != h) {
			viewWidth = w;
			viewHeight = h;
			bitmaps.clear();
			fillPool(2);
		}
	}

	/**
	 * Sizes are rounded up to even values, e.g. 1080×1921 becomes 1080×1922. Nothing is allocated
	 * while either dimension is zero.
	 */
	private void fillPool(int count) {
		if (viewWidth > 0 && viewHeight > 0) {
			synchronized (this.bitmaps) {
				for (int i = 0; i < count; i++) {
					int w = viewWidth % 2 == 0 ? viewWidth : viewWidth + 1;
					int h = viewHeight % 2 == 0 ? viewHeight : viewHeight + 1;
					Bitmap bitmap;
					try {
						bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						this.bitmaps.add(new PageTexture(bitmap, poolId));
					} catch (OutOfMemoryError e) {
						// retry after notifying
						rx.functions.Action1<OutOfMemoryError> listener = oomListener;
						if (listener != null) {
							listener.call(e);
						}
						// A second OutOfMemoryError is not caught and propagates to the caller.
						bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						this.bitmaps.add(new PageTexture(bitmap, poolId));
					}
				}
			}
		}
	}

	/**
	 * Returns null for a view with no size or when the pool is empty. A taken texture only comes
	 * back to the pool through release.
	 */
	public PageTexture screenshotFromPool(View view) {
		if (view.getHeight() == 0 || view.getWidth() == 0) {
			Log.w("flipping", "Trying to create a screenshot from a view with no height or no width");
			return null;
		}

		PageTexture bitmap;
		synchronized (bitmaps) {
			bitmap = bitmaps.poll();
		}

		if (bitmap != null) {
			// this bitmap can be reused, so draw the view in it.
			int w = view.getWidth() % 2 == 0 ? view.getWidth() : view.getWidth() + 1;
			int h = view.getHeight() % 2 == 0 ? view.getHeight() : view.getHeight() + 1;
			bitmap.drawView(view, w, h);
			return bitmap;
		}
		else {
			Log.i("flipping", "Unable to make screenshot of the view, there are no bitmaps available.");
			return null;
		}
	}

	/**
	 * Unlike screenshotFromPool, this does not return null for an unmeasured view: it lays the
	 * view out at the screen size, then draws into a newly allocated bitmap.
	 */
	public PageTexture createScreenshot(View view) {
		if (view.getHeight() == 0 || view.getWidth() == 0) {
			// this is not a layouted view yet, do a layout myself so height and width will be non 0
			Log.w("flipping", "Creating a screenshot from a view width no height or width. Shouldn't happen. Doing a layout myself to fix it");
			view.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, viewWidth, viewHeight);
		}

		// add one extra pixel when needed so we have an even width and height
		int w = view.getWidth() % 2 == 0 ? view.getWidth() : view.getWidth() + 1;
		int h = view.getHeight() % 2 == 0 ? view.getHeight() : view.getHeight() + 1;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		PageTexture pageTexture = new PageTexture(bitmap, poolId);
		pageTexture.drawView(view, w, h);
		return pageTexture;
	}

	public boolean hasBitmaps() {
		synchronized (bitmaps) {
			return bitmaps.isEmpty() == false;
		}
	}

	/**
	 * Hands out a pooled texture, or a new screen-sized one when the pool is empty, so the result
	 * does not depend on the pool having been filled.
	 */
	public PageTexture obtain() {
		PageTexture poll;
		synchronized (bitmaps) {
			if (bitmaps.isEmpty()) {
				int w = viewWidth % 2 == 0 ? viewWidth : viewWidth + 1;
				int h = viewHeight % 2 == 0 ? viewHeight : viewHeight + 1;
				poll = new PageTexture(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), poolId);
			}
			else {
				poll = bitmaps.poll();
			}
		}
		return poll;

	}

}
