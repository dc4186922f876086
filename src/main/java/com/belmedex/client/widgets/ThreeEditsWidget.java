/*
 * Three label and edit pairs, built only from code. The constructor inflates the layout into this
 * view and binds all six public fields at once, and callers then read and fill them directly.
 */
package com.belmedex.client.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;

public class ThreeEditsWidget extends LinearLayout {

	public TextView label1;
	public TextView label2;
	public TextView label3;
	public EditText edit1;
	public EditText edit2;
	public EditText edit3;

	/**
	 * Does nothing, because every field is already bound in the constructor.
	 */
	@Override
	protected void onFinishInflate() {
	}

	public ThreeEditsWidget(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_three_edits, this);
		label1 = (TextView)findViewById(R.id.tew_label1);
		label2 = (TextView)findViewById(R.id.tew_label2);
		label3 = (TextView)findViewById(R.id.tew_label3);
		edit1 = (EditText)findViewById(R.id.tew_edit1);
		edit2 = (EditText)findViewById(R.id.tew_edit2);
		edit3 = (EditText)findViewById(R.id.tew_edit3);
	}

}
