/*
 * Static UI helpers: switch off RecyclerView item animation, read the stored dark-theme flag,
 * apply a medium or bold typeface with an older-platform fallback, and build oval status dots and
 * a bottom shadow gradient.
 */
package com.belmedex.client.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.TextLayoutView;

public class UIUtils
{

	private UIUtils()
	{
		// To hide public constructor
	}

	public static void initRecyclerViewAnimator(RecyclerView rv)
	{
		if(rv != null)
		{
			// With a null animator, item changes apply at once, without fade or move animations.
			rv.setItemAnimator(null);
		}
	}

    public static boolean isNight(Context context)
    {
        // Below API 14 this is always false. From API 14 on it reads the stored flag, which
        // defaults to false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
           return Settings.getInstance().getBoolean("is_dark_default_theme", false);
        else
            return false;
    }

	public static void setBold(TextView textView)
	{
        if(textView == null)
            return;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// From Lollipop on, the medium-weight family is used. Earlier versions fall back to
			// the bold style of the current family.
			textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		}
		else
		{
			textView.setTypeface(null, Typeface.BOLD);
		}
	}

	public static void setBold(TextLayoutView textLayoutView)
	{
        if(textLayoutView == null)
            return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			textLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		}
		else
		{
			// Before Lollipop, TextLayoutView's own setBold is used instead of a typeface.
			textLayoutView.setBold();
		}
	}

    public static void setLightBold(TextLayoutView textLayoutView)
    {
        if(textLayoutView == null)
            return;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Asks for the light family in bold style. Older versions fall back to the same
            // setBold as setBold.
            textLayoutView.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        }
        else
        {
            textLayoutView.setBold();
        }
    }

    public static GradientDrawable getStatusDrawable(int color)
    {
        GradientDrawable statusDrawable = new GradientDrawable();
        statusDrawable.setShape(GradientDrawable.OVAL);
        statusDrawable.setColor(color);
        return statusDrawable;
    }

    public static GradientDrawable getStatusDrawable(int color, int strokeColor)
    {
        GradientDrawable statusDrawable = new GradientDrawable();
        statusDrawable.setShape(GradientDrawable.OVAL);
        statusDrawable.setColor(color);
        // Adds a 2dp ring in strokeColor around the filled dot.
        statusDrawable.setStroke(Android.dpToSz(2), strokeColor);
        return statusDrawable;
    }

    public static GradientDrawable getBottomGradientDrawable(Context context)
    {
        // The shadow color sits at the bottom and fades to fully transparent at the top.
        int colors[] = {ContextCompat.getColor(context, R.color.shadow_color), 0x00000000};
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }
}
