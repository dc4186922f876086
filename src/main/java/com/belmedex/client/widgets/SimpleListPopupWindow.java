/*
 * Offers one list-picking API over two platform mechanisms chosen by SDK level. On Honeycomb and
 * later it uses a ListPopupWindow anchored to a view; before that, it uses a titled AlertDialog
 * from VAlertDialogBuilder. mPopup holds whichever was created, and each method branches the same
 * way. Callers set an adapter and then call showList; a chosen item dismisses the list and is
 * reported to the listener with the anchor view and the item index.
 */
package com.belmedex.client.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import com.belmedex.client.dialogs.VAlertDialogBuilder;

@SuppressLint("NewApi")
public class SimpleListPopupWindow implements AdapterView.OnItemClickListener,
DialogInterface.OnClickListener {
	
	private Context	 mContext;
	private View mAnchorView;
	/**
	 * Holds either a ListPopupWindow or an AlertDialog.Builder, depending on the SDK level at
	 * construction.
	 */
	private Object	 mPopup;
	/**
	 * Set only on the older path, by showList.
	 */
	private AlertDialog mDialog;
	private OnItemClickListener mClickListener;

	private ListAdapter 	mAdapter 		= null;
	
	public SimpleListPopupWindow(Context context, View anchorView, String title) {
	   mContext = context;
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	    
		    ListPopupWindow popup = new ListPopupWindow(mContext);
		    popup.setOnItemClickListener(this); 	
		    if (anchorView !=  null) {
		    	mAnchorView = anchorView;
		    	popup.setAnchorView(mAnchorView);
		    }
		    
		    // Starts non-modal; showList makes it modal just before showing.
		    popup.setModal(false);
		    mPopup = popup;
	   } else {
		    AlertDialog.Builder builder = new VAlertDialogBuilder(mContext);
		    builder.setTitle(title);
		    mPopup = builder;
	   }
		
	}
	
	public void setAnchorView(View anchorView) {
    	mAnchorView = anchorView;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	    
    		((ListPopupWindow)mPopup).setAnchorView(anchorView);
    	}

		
	}
	
	/**
	 * The title applies only to the dialog path, since the popup window has no title.
	 */
	public void setTitle(String title) {
		if (mPopup instanceof AlertDialog.Builder) {
			((AlertDialog.Builder)mPopup).setTitle(title);
		}
	}
	
	public void setTitle(int resId) {
		if (mPopup instanceof AlertDialog.Builder) {
			((AlertDialog.Builder)mPopup).setTitle(resId);
		}
	}

	public void setAdapter(ListAdapter adapter) {
		// On the older path this object becomes the dialog's item click handler, so picks arrive
		// through onClick.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	
			((ListPopupWindow)mPopup).setAdapter(adapter);
		} else {
			((AlertDialog.Builder)mPopup).setAdapter(adapter, this);
		}
		
		mAdapter = adapter;

	}
	
	public ListAdapter getAdapter() {
		return mAdapter;
	}
	
	public View getAnchorView() {
		return mAnchorView;
	}
	
	public void dismiss() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mPopup instanceof ListPopupWindow) {
				((ListPopupWindow)mPopup).dismiss();			
			}
		} else {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}
	}
	
	public void showList() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ListPopupWindow list = (ListPopupWindow)mPopup;
			list.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Sizes the popup to its widest item by measuring each row without constraints and
            // reusing the previous row view. For example, rows 120, 200 and 90 px wide give a
            // content width of 200. setAdapter must have been called first.
            int maxWidth = 0, 
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            View itemView = null;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                itemView = mAdapter.getView(i, itemView, list.getListView());
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                itemView.measure(widthMeasureSpec, heightMeasureSpec);
                maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
            }			
            list.setContentWidth(maxWidth);
			list.setModal(true);
			list.show();
		} else {
			// show builds and displays the dialog; keeping it lets dismiss and onClick close it.
			mDialog = ((AlertDialog.Builder)mPopup).show();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		mDialog.dismiss();
		if (mClickListener != null) {
			// Reports the anchor view, not the row view, together with the position in the
			// adapter.
			mClickListener.onItemClick(mAnchorView, which);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((ListPopupWindow)mPopup).dismiss();
		if (mClickListener != null) {
			mClickListener.onItemClick(mAnchorView, position);
		}
		
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mClickListener = listener;
	}
	
	public interface OnItemClickListener {
        void onItemClick(View view, int index);
    }
	
}
