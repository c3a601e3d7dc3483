/*
 * Plays a Movie as a Drawable. Each draw advances the movie clock by the wall time since the
 * previous draw, renders that frame into a private bitmap, and scales it to cover the bounds,
 * centred. While started and with a nonzero duration, each draw schedules the next invalidation,
 * so the animation keeps going until stop().
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

public class MovieDrawable extends Drawable implements Animatable {
	private final Movie movie;
	private final int duration;
	/**
	 * Off-screen frame buffer the size of the movie; RGB_565 keeps no alpha channel.
	 */
	private final Bitmap frameBitmap;
	private final Canvas frameCanvas;
	private long lastFrameTime;
	private int movieTime;
	private Rect bounds;
	private boolean started;

	public MovieDrawable(Movie movie) {
		this.movie = movie;
		this.frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
		this.frameCanvas = new Canvas(frameBitmap);
		this.duration = movie.duration();
		this.bounds = getBounds();
	}

	public int getIntrinsicWidth() {
		return movie.width();
	}

	public int getIntrinsicHeight() {
		return movie.height();
	}

	@Override
	public void setAlpha(int alpha) { }

	@Override
	public void setColorFilter(ColorFilter cf) { }

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	public void start() {
		started = true;
		invalidateSelf();
	}

	public void stop() {
		started = false;
	}

	public boolean isRunning() {
		return movie.duration() > 0 && started;
	}

	@Override
	public void draw(Canvas canvas) {
		long time = SystemClock.elapsedRealtime();
		// No time is applied on the first draw, since lastFrameTime is still 0; later the modulo
		// wraps the clock, e.g. duration 1000 and clock 950 plus 100 elapsed gives 50.
		if (duration > 0 && lastFrameTime > 0) {
			movieTime += time - lastFrameTime;
			movieTime %= duration;
			movie.setTime(movieTime);
		}
		movie.draw(frameCanvas, 0, 0);
		canvas.save();
		int boundsWidth = bounds.width();
		int boundsHeight = bounds.height();
		// Cover scaling: bounds 200x100 and a 100x100 movie give scale max(2, 1) = 2, a 200x200
		// frame, and a shift of (0, -50) that crops top and bottom equally.
		float scale = Math.max((float) boundsWidth / movie.width(), (float) boundsHeight / movie.height());
		int renderedWidth = (int) (movie.width() * scale);
		int renderedHeight = (int) (movie.height() * scale);
		canvas.translate((boundsWidth - renderedWidth) / 2, (boundsHeight - renderedHeight) / 2);
		canvas.scale(scale, scale);
		canvas.drawBitmap(frameBitmap, 0, 0, null);
		canvas.restore();
		lastFrameTime = time;
		if (isRunning()) {
			// Redraw roughly 22 times per second
			FlipboardManager.getInstance().postDelayed(new Runnable() {
				@Override
				public void run() {
					invalidateSelf();
				}
			}, 44l);
		}
	}
}
