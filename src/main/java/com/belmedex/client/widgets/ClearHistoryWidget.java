/*
 * Wraps a FromToDatesWidget with a checkbox for clearing all history. Ticking it disables the date
 * fields, and the date getters return null while it is ticked. The separate mAllHistoryMode flag
 * is only stored and read back; the returned dates depend on the checkbox alone.
 */
package com.belmedex.client.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.belmedex.client.R;

import java.util.Date;

public class ClearHistoryWidget extends RelativeLayout  implements android.view.View.OnClickListener {

	private FromToDatesWidget mDatesWidget;
	private CheckBox mClearAllHistoryCheckBox;
	private boolean mAllHistoryMode;

	@SuppressLint("NewApi")
	public ClearHistoryWidget(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ClearHistoryWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearHistoryWidget(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		li.inflate(R.layout.widget_clear_history, this);
		mDatesWidget = (FromToDatesWidget) this.findViewById(R.id.from_to_dates_widget);
		mClearAllHistoryCheckBox = (CheckBox) this.findViewById(R.id.clear_all_history_check_box);
		// Starts unticked, so the date fields begin usable.
		mClearAllHistoryCheckBox.setChecked(false);
		mClearAllHistoryCheckBox.setOnClickListener(this);
		setIsAllHistoryMode(true);
	}
	
	public boolean isAllHistoryMode() {
		return mAllHistoryMode;
	}

	public void setIsAllHistoryMode(boolean isAllHistoryMode) {
		mAllHistoryMode = isAllHistoryMode;
		mClearAllHistoryCheckBox.setVisibility(View.VISIBLE);
	}

	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
	
	@Override
	public void onClick(View v) {
		// Reads the checkbox after the click has toggled it, so ticking disables the dates and
		// unticking enables them again.
		if (v == mClearAllHistoryCheckBox) {
			mDatesWidget.setEnabled(!mClearAllHistoryCheckBox.isChecked());
		}
	}

	public boolean clearAllHistorySelected() {
		return mClearAllHistoryCheckBox.isChecked();
	}
	
	/**
	 * Returns null while the checkbox is ticked; otherwise it returns the date widget's parsed
	 * value, which may itself be null.
	 */
	public Date getDateFrom() {
		if (clearAllHistorySelected())
			return null;
		return mDatesWidget.getDateFrom();
	}
	
	public Date getDateTo() {
		if (clearAllHistorySelected())
			return null;
		return mDatesWidget.getDateTo();
	}
	

}
