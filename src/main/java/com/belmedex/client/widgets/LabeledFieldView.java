/*
 * Shows a title and a value in an inflated layout. Each is kept in a field, so a value set before
 * the child views exist is still applied later. bind pushes the stored title and its visibility
 * into the views, once right after inflation in init and again in onFinishInflate.
 */
package com.belmedex.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.R;

public class LabeledFieldView extends RelativeLayout {
	private TextView mTitleTextView;
	private TextView mValueTextView;
	private ImageButton mDummyAction;
	
	private String mTitle;
	private String mValue;
	/**
	 * Defaults to 0, which equals View.VISIBLE, so the title shows until told otherwise.
	 */
	private int mTitleVisibility;
	private ViewGroup mActionsGroup;

	public LabeledFieldView(Context context) {
		super(context);
		init();
	}

	public LabeledFieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LabeledFieldView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		li.inflate(R.layout.widget_labeled_field, this);
		mTitleTextView = (TextView) findViewById(R.id.labeled_field_label);
		mValueTextView = (TextView) findViewById(R.id.labeled_field_value);
		mActionsGroup = (ViewGroup) findViewById(R.id.labeled_field_actions);
		mDummyAction =  (ImageButton) findViewById(R.id.labeled_field_actiondummy);
		
		bind();
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bind();        
    }
	       
	/**
	 * Only the title and its visibility are applied again here; the value is written directly by
	 * its setters.
	 */
	private void bind() {
		setTitle(mTitle);
		setTitleVisibility(mTitleVisibility);
	}
	

	public void setTitle(String title) {
		mTitle = title;
		if (mTitleTextView != null) {
			mTitleTextView.setText(mTitle);
		}
	}
	
	/**
	 * Resolves the string resource immediately, and an unknown ID makes getString throw.
	 */
	public void setTitle(int resID) {
		mTitle = this.getContext().getResources().getString(resID);
		if (mTitleTextView != null) {
			mTitleTextView.setText(mTitle);
		}
	}
	
	public void setValue(String value) {
		mValue = value;
		if (mValueTextView != null) {
			mValueTextView.setText(mValue);
		}
	}

	public void setValue(int resID) {
		mValue = this.getContext().getResources().getString(resID);
		if (mValueTextView != null) {
			mValueTextView.setText(mValue);
		}
	}

	/**
	 * Takes the View visibility constants VISIBLE, INVISIBLE or GONE and stores the value even
	 * before the label view exists.
	 */
	public void setTitleVisibility(int visibility) {
		mTitleVisibility = visibility;
		if (mTitleTextView != null) {
			mTitleTextView.setVisibility(mTitleVisibility);
		}
	}
	
}
