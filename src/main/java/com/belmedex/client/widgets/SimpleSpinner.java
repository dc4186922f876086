package com.belmedex.client.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import com.belmedex.client.R;
import com.belmedex.client.dialogs.VAlertDialogBuilder;

/**
 * SimpleSpinner allows to pick SpinnerItem values as a regular ImageButton
 */
@SuppressLint("NewApi")
public class SimpleSpinner extends ImageButton implements
		View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

	/**
	 * Any item inserted into the adapter should implement this
	 */
	public interface SpinnerItem {
		public int getDrawableResId();
		public int getTextResId();
	}

	/**
	 * In case you want to react on the value change
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	/**
	 * Holds a ListPopupWindow on API 11 and later, or an AlertDialog.Builder before that; every
	 * cast below relies on the same version check used in setupWidget.
	 */
	private Object mPopup;
	/**
	 * Set only on the pre-11 path when the dialog is shown, so onClick(DialogInterface, int)
	 * expects a prior onClick(View).
	 */
	private AlertDialog mDialog;
	private OnItemClickListener mClickListener;
	private ListAdapter mAdapter = null;
	/**
	 * Stays -1 until setCurrentDrawable or an auto update picks an item.
	 */
	private int mCurrentDrawable = -1;
	private boolean mAutoUpdate = true;

	public SimpleSpinner(Context context) {
		super(context);
		setupWidget();
	}

	public SimpleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupWidget();
	}

	public SimpleSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupWidget();
	}

	private void setupWidget() {
		// In the layout editor no popup is built and mPopup stays null, so the methods that cast
		// it only work on a device.
		if (!isInEditMode()){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				ListPopupWindow popup = new ListPopupWindow(getContext());
				popup.setAnchorView(this);
				popup.setOnItemClickListener(this);
				mPopup = popup;
			}
			else {
				AlertDialog.Builder ab = new VAlertDialogBuilder(getContext());
				ab.setTitle(R.string.status);
				mPopup = ab;
			}
			setOnClickListener(this);
			setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}

	/**
	 * if we use ListPopupWindow, usually we want to anchor this to another view
	 * (for example - ActionBar)
	 *
	 * @param view
	 *            view to attach the popup to
	 */
	public void setAnchor(View view) {
		// Before API 11 the dialog has no anchor, so the call is ignored there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			((ListPopupWindow) mPopup).setAnchorView(view);
		}
	}

	/**
	 * if we use AlertDialog, it may have a title, so we set it here
	 *
	 * @param title string title
	 */
	public void setTitle(String title) {
		// Only the pre-11 dialog shows a title; on newer versions this does nothing.
		if (mPopup instanceof AlertDialog.Builder) {
			((AlertDialog.Builder)mPopup).setTitle(title);
		}
	}

	/**
	 * if we use AlertDialog, it may have a title, so we set it here
	 *
	 * @param resId resource string id
	 */
	public void setTitle(int resId) {
		if (mPopup instanceof AlertDialog.Builder) {
			((AlertDialog.Builder)mPopup).setTitle(resId);
		}
	}

	/**
	 * Set adapter.
	 * All items should implement SpinnerItem interface 
	 * to allow reaction on user choosing the item.
	 *
	 * @param adapter adapter with data
	 */
	public void setAdapter(ListAdapter adapter) {
		// On the dialog path this registers the spinner as the item handler; the builder must hold
		// the adapter before show() creates the dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			((ListPopupWindow)mPopup).setAdapter(adapter);
		}
		else {
			((AlertDialog.Builder)mPopup).setAdapter(adapter, this);
		}
		// Kept for measuring item widths in onClick and for mapping a chosen position to its
		// SpinnerItem.
		mAdapter = adapter;
	}

	/**
	 * by default the drawable of the chosen item is set
	 * automatically in case current adapter
	 * data items are SpinnerItem
	 *
	 * @param autoUpdate whether to update the image
	 *        automatically after an item is chosen
	 */
	public void setAutoUpdate(boolean autoUpdate) {
		mAutoUpdate = autoUpdate;
	}

	// use this in case of auto update
	// and adapter with SpinnerItem items
	private void updateSelection(int which) {
		// Needs an adapter and a valid position; items that are not SpinnerItem leave the image
		// unchanged.
		Object item = mAdapter.getItem(which);
		if (item instanceof SpinnerItem) {
			final SpinnerItem si = (SpinnerItem) item;
			setCurrentDrawable(si.getDrawableResId());
		}
	}

	public final void setSelection(int which) {
		updateSelection(which);
	}

	public final int getCurrentDrawable() {
		return mCurrentDrawable;
	}

	public final void setCurrentDrawable(int drawableResId) {
		setImageResource(drawableResId);
		mCurrentDrawable = drawableResId;
	}

	/**
	 * we measure the items to size the popup to its
	 * widest item and show the popup
	 */
	@Override
	public void onClick(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ListPopupWindow popup = (ListPopupWindow) mPopup;
			int measuredWidth = 0;
			popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			View itemView = null;
			// With no adapter or an empty one, the content width stays 0.
			if (mAdapter != null){
				// Each row is measured without constraints and the widest wins, e.g. rows of 80,
				// 120 and 95 px give 120. The previous view is passed back so the adapter can
				// reuse it.
				for (int i = 0; i < mAdapter.getCount(); i++){
					itemView = mAdapter.getView(i, itemView, popup.getListView());
					itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					itemView.measure(widthMeasureSpec, heightMeasureSpec);
					measuredWidth = Math.max(measuredWidth, itemView.getMeasuredWidth());
				}
			}
			popup.setContentWidth(measuredWidth);
			popup.show();
		}
		else {
			// show() creates a new dialog each time; the reference is kept so a selection can
			// dismiss it.
			mDialog = ((AlertDialog.Builder)mPopup).show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		mDialog.dismiss();
		if (mClickListener != null){
			// The listener runs before the auto update, so getCurrentDrawable still returns the
			// previous value inside it.
			mClickListener.onItemClick(this, which);
		}
		if (mAutoUpdate){
			setSelection(which);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int which, long id){
		((ListPopupWindow)mPopup).dismiss();
		if (mClickListener != null){
			mClickListener.onItemClick(this, which);
		}
		if (mAutoUpdate) {
			setSelection(which);
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener){
		mClickListener = listener;
	}
}
