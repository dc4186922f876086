/*
 * Draws a titled section header whose label text and divider line share one colour. The title and
 * colour are kept in fields and pushed to the views by bind and the setters.
 */
package com.belmedex.client.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;

public class LabeledGroupView extends LinearLayout {
	private TextView mLabel;
	private View mLine;
	
	private String mTitle;
	/**
	 * Starts at 0, a fully transparent colour, so the label and line stay invisible until a colour
	 * is set.
	 */
	private int mColor;

	public LabeledGroupView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		li.inflate(R.layout.widget_labeled_group, this);
		mLabel = (TextView) findViewById(R.id.labeled_group_view_label);
		mLine = (View) findViewById(R.id.labeled_group_view_line);
		// Stacks the inflated label above the line.
		this.setOrientation(LinearLayout.VERTICAL);
		bind();
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
	
	public void bind() {
		setColor(mColor);
		setTitle(mTitle);
	}
	
	public void setTitle(String title) {
		mTitle = title;
		if (mLabel != null) {
			mLabel.setText(mTitle);
		}
	}
	
	public void setTitle(int resID) {
		mTitle = this.getContext().getResources().getString(resID);
		if (mLabel != null) {
			mLabel.setText(mTitle);
		}
	}
	
	public void setColorResource(int resID) {
		// Resolves the colour resource to an int, then applies it to both views.
		int color = this.getContext().getResources().getColor(resID);
		mColor = color;
		setColor(mColor);
	}

	public void setColor(int color) {
		mColor = color;
		if (mLabel != null) {
			mLabel.setTextColor(mColor);
		}
		if (mLine != null) {
			mLine.setBackgroundColor(mColor);
		}
	}
	
	
}
