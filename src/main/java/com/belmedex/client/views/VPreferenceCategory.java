/*
 * A preference category whose title text is recolored with the theme's link color each time its
 * view is bound.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belmedex.client.theme.Theme;

public class VPreferenceCategory extends PreferenceCategory {

	public VPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public VPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VPreferenceCategory(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The title is looked up by the platform id android.R.id.title, and the color is only set
		// when the bound layout contains that view.
		TextView titleView = (TextView) view.findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setTextColor(Theme.chat.chat_text_color_link);
		}
	}

}
