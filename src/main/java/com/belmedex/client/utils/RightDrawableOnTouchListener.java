package com.belmedex.client.utils;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Reports a finger lifted on the right compound drawable of an EditText (e.g. a clear icon).
 * Other touches go on to the EditText.
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener
{
	private final EditText mEditText;

	public RightDrawableOnTouchListener(EditText editText)
	{
		mEditText = editText;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Drawable drawable = mEditText.getCompoundDrawables()[2];
		if (drawable != null && event.getAction() == MotionEvent.ACTION_UP)
		{
			int left = mEditText.getWidth() - mEditText.getPaddingRight() - drawable.getBounds().width();
			if (event.getX() >= left)
				return onDrawableTouch(event);
		}
		return false;
	}

	public abstract boolean onDrawableTouch(MotionEvent event);
}
