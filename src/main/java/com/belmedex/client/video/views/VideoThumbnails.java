/*
 * Paints a row of bitmaps side by side, each scaled into a fixed-size cell, starting 8 dp from the
 * left and THUMBNAIL_TOP_PADDING dp from the top. setThumbnails copies the caller's list into the
 * view's own list together with the cell size and requests a redraw, and onDraw then walks that
 * list from left to right.
 */
package com.belmedex.client.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.belmedex.client.utils.cache.Android;

import java.util.ArrayList;

public class VideoThumbnails extends View {
	public static final int THUMBNAILS_HEIGHT = 64;
	public static final int THUMBNAIL_TOP_PADDING = 40;
	public static final int THUMBNAIL_BOTTOM_PADDING = 40 - 24;
	private Paint mBitmapPaint;
	private Rect mDstRect;
	private ArrayList<Bitmap> mThumbnails;
	/**
	 * Cell size in pixels as given to setThumbnails; zero until then, which makes every
	 * destination rect empty.
	 */
	private int mThumbnailWidth, mThumbnailHeight;

	public VideoThumbnails(Context context) {
		super(context);
		mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		mDstRect = new Rect();
		mThumbnails = new ArrayList<Bitmap>();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// view doesn't have any own children
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mThumbnails != null) {
			int left = Android.dpToSz(8);
			int top = Android.dpToSz(THUMBNAIL_TOP_PADDING);
			// Null entries are skipped without advancing left, so later bitmaps close the gap.
			for (Bitmap bitmap : mThumbnails) {
				if (bitmap != null) {
					mDstRect.set(left, top, left + mThumbnailWidth, top + mThumbnailHeight);
					// Only the right edge is limited, 8dp short of getWidth(). The whole bitmap is
					// scaled into the shortened rect, so a clipped thumbnail is squeezed rather
					// than cropped.
					if (mDstRect.right > getWidth() - Android.dpToSz(8)) {
						mDstRect.right = getWidth() - Android.dpToSz(8);
					}
					canvas.drawBitmap(bitmap, null, mDstRect, mBitmapPaint);
					// Every cell is placed a full cell width after the previous one, even after a
					// squeezed one, so cells past the right limit are also squeezed toward it.
					left += mThumbnailWidth;
				}
			}
		}
	}

	public void setThumbnails(int thumbnailWidth, int thumbnailHeight, ArrayList<Bitmap> thumbnails) {
		mThumbnailWidth = thumbnailWidth;
		mThumbnailHeight = thumbnailHeight;
		// The list is copied, so later changes to the caller's list don't change the drawing;
		// passing null leaves an empty row.
		mThumbnails.clear();
		if (thumbnails != null) {
			mThumbnails.addAll(thumbnails);
			Log.d("video", "thumbnails " + thumbnails.size() + " " + mThumbnailWidth + "x" + mThumbnailHeight);
		}
		invalidate();
	}

}
