/*
 * Decodes a GIF stream into frames with their delays and scales each frame by SIZE_COEF.
 * getDrawable then acts as a polled frame clock: it compares wall time with the current frame's
 * duration and steps mCurrentIndex forward.
 */
package com.belmedex.client.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public class AnimatedGifDrawable extends AnimationDrawable {

	/**
	 * Scale applied to each frame's bounds; a 20x10 frame gets bounds of 30x15.
	 */
	private final float SIZE_COEF = 1.5f;
	private long mTime;
	private int mCurrentIndex;

	public AnimatedGifDrawable(Context context, InputStream is) {
		this.mCurrentIndex = 0;
		GifDecoder decoder = new GifDecoder();
		decoder.read(is);
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			Bitmap frame = decoder.getFrame(i);
			Drawable d = new BitmapDrawable(context.getResources(), frame);
			d.setBounds(0, 0, (int) (SIZE_COEF * frame.getWidth()),
					(int) (SIZE_COEF * frame.getHeight()));
			addFrame(d, decoder.getDelay(i));
			if (i == 0)
				setBounds(0, 0, (int) (SIZE_COEF * frame.getWidth()),
						(int) (SIZE_COEF * frame.getHeight()));
		}
	}

	public int getFrameDuration() {
		return this.getDuration(this.mCurrentIndex);
	}

	public Drawable getDrawable() {
		// The first call starts the clock, and each later call advances at most one frame. With
		// 100 ms delays, mTime 1000 and now 1350, the index moves once and mTime becomes 1100.
		if (this.mTime == 0)
			this.mTime = System.currentTimeMillis();
		long currentTime = System.currentTimeMillis();

		if (this.mTime + this.getFrameDuration() < currentTime) {
			this.mTime += this.getFrameDuration();
			this.mCurrentIndex = (this.mCurrentIndex + 1)
					% this.getNumberOfFrames();
		}
		return this.getFrame(this.mCurrentIndex);
	}
}
