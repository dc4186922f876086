/*
 * Shows one status line in three styles: plain, red error, and in-progress with a visible progress
 * bar. The constructor inflates the panel layout into this view, and onFinishInflate then looks up
 * the label and progress bar. Each setter makes the panel visible and restyles the label fully, so
 * it overrides whatever style the previous call left.
 */
package com.belmedex.client.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmedex.client.R;

public class StatusPanel extends LinearLayout {

	public ProgressBar progressBar;
	public TextView label;

	/**
	 * The children already exist here because the constructor inflated them; in edit mode both
	 * fields stay null.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()){
			progressBar = (ProgressBar)findViewById(R.id.state_panel_progress);
			label = (TextView)findViewById(R.id.state_panel_label);
			progressBar.setVisibility(GONE);
		}
	}

	public StatusPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_status_panel, this);
	}

	/**
	 * Calls setStatic before hiding, so the next time the panel is shown it starts from plain
	 * styling.
	 */
	public void clear() {
		setStatic("");
		setVisibility(GONE);
	}

	public void setError(String text) {
		setVisibility(VISIBLE);
		label.setText(Html.fromHtml(text));
		// 0xFFFF0000 is fully opaque red in ARGB. The text is parsed as HTML, so tags such as <b>
		// are rendered rather than shown.
		label.setTextColor(0xFFFF0000);
		label.setGravity(Gravity.CENTER);
		label.setTypeface(null, Typeface.NORMAL);
		label.setSingleLine(false);
		progressBar.setVisibility(GONE);
	}

	public void setStatic(String text) {
		setVisibility(VISIBLE);
		label.setText(Html.fromHtml(text));
		label.setTextColor(this.getContext().getResources().getColor(R.color.text_color_primary));
		label.setGravity(Gravity.CENTER);
		label.setTypeface(null, Typeface.NORMAL);
		label.setSingleLine(false);
		progressBar.setVisibility(GONE);
	}

	public void setProgress(String text) {
		setVisibility(VISIBLE);
		label.setText(Html.fromHtml(text));
		label.setTextColor(this.getContext().getResources().getColor(R.color.text_color_primary));
		// Unlike the other two styles, progress text is left-aligned and italic beside the
		// spinner.
		label.setGravity(Gravity.LEFT);
		label.setTypeface(null, Typeface.ITALIC);
		label.setSingleLine(false);
		progressBar.setVisibility(VISIBLE);
	}

	/**
	 * overloaded methods here to let them take the text
	 * from string resources
	 *
	 * @param resId resource string id
	 */
	public void setError(int resId) {
		setError(getResources().getString(resId));
	}

	public void setStatic(int resId) {
		setStatic(getResources().getString(resId));
	}

	public void setProgress(int resId) {
		setProgress(getResources().getString(resId));
	}

}
