package com.belmedex.client.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Small view animations: height expand/collapse, rotation, fades and slides. The nested Android
 * class holds the scale animations.
 */
public class AnimationUtils
{
	private static final int SLIDE_DURATION = 200;
	private static final int ROTATE_DURATION = 300;

	private AnimationUtils() {}

	/**
	 * Grows the view from 0 to its wrap_content height and makes it visible. The duration follows
	 * the height (1 dp per ms).
	 */
	public static void expand(final View v)
	{
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};
		a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Shrinks the view to 0 height, then sets it GONE and restores wrap_content.
	 */
	public static void collapse(final View v)
	{
		final int initialHeight = v.getMeasuredHeight();
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				if (interpolatedTime == 1)
				{
					v.setVisibility(View.GONE);
					v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				else
				{
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
				}
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};
		a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	public static void rotate(View v, int fromDegrees, int toDegrees)
	{
		v.setRotation(fromDegrees);
		v.animate().rotation(toDegrees).setDuration(ROTATE_DURATION).start();
	}

	/**
	 * Flips the visibility: a visible view fades out and becomes GONE, any other fades in.
	 */
	public static void showHideWithAlpha(final View v, int duration)
	{
		v.animate().cancel();
		if (v.getVisibility() == View.VISIBLE)
		{
			v.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					v.animate().setListener(null);
					v.setVisibility(View.GONE);
				}
			}).start();
		}
		else
		{
			v.setAlpha(0f);
			v.setVisibility(View.VISIBLE);
			v.animate().alpha(1f).setDuration(duration).setListener(null).start();
		}
	}

	/**
	 * Slides the view back to its own place.
	 */
	public static void slideInByY(View v, AnimatorListenerAdapter listener)
	{
		v.animate().cancel();
		v.animate().translationY(0).setDuration(SLIDE_DURATION).setListener(listener).start();
	}

	/**
	 * Slides the view down by its height plus its bottom margin, out past the bottom edge.
	 */
	public static void slideOutByY(View v, AnimatorListenerAdapter listener)
	{
		int margin = 0;
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
			margin = ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin;
		v.animate().cancel();
		v.animate().translationY(v.getHeight() + margin).setDuration(SLIDE_DURATION).setListener(listener).start();
	}

	public static class Android
	{
		public static void scaleIn(View v, int duration)
		{
			scaleIn(v, duration, 1);
		}

		/**
		 * Shows the view growing from nothing to the given scale.
		 */
		public static void scaleIn(View v, int duration, int scale)
		{
			v.animate().cancel();
			v.setScaleX(0f);
			v.setScaleY(0f);
			v.setVisibility(View.VISIBLE);
			v.animate().scaleX(scale).scaleY(scale).setDuration(duration).setListener(null).start();
		}

		/**
		 * Shrinks the view from the given scale to nothing, then makes it INVISIBLE.
		 */
		public static void scaleOut(final View v, int duration, int scale)
		{
			v.animate().cancel();
			v.setScaleX(scale);
			v.setScaleY(scale);
			v.animate().scaleX(0f).scaleY(0f).setDuration(duration).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					v.animate().setListener(null);
					v.setVisibility(View.INVISIBLE);
				}
			}).start();
		}
	}
}
