/*
 * Lets the user edit a debug modules list and a debug level in a DebugModulesView inside an alert
 * dialog. newInstance stores the starting strings as fragment arguments. onCreateDialog fills the
 * view from those arguments, lets any saved state override them, adds a tinted clear icon to both
 * text fields, and connects OK to onAccept. onAccept does nothing in this class, so pressing OK
 * only has an effect where it is overridden.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.belmedex.client.R;
import com.belmedex.client.utils.RightDrawableOnTouchListener;
import com.belmedex.client.views.DebugModulesView;

public class DebugModulesDialog extends DialogFragment {
	public static final String TAG = "DebugModulesDialog";
	protected DebugModulesView mView;
	/**
	 * Each key is read from both the fragment arguments and the saved-state bundle, so one name
	 * covers both sources.
	 */
	protected static final String KEY_MODULES_LIST = "KEY_MODULES_LIST";
	protected static final String KEY_DEBUG_LEVEL = "KEY_DEBUG_LEVEL";
	
	/**
	 * Either string may be null; it is still stored under its key, so containsKey in
	 * onCreateDialog returns true for it.
	 */
	public static DebugModulesDialog newInstance(String debug_modules_list, String debug_level) {
		DebugModulesDialog dialog = new DebugModulesDialog();
		Bundle args = new Bundle();
		args.putString(KEY_MODULES_LIST, debug_modules_list);
		args.putString(KEY_DEBUG_LEVEL, debug_level);
		dialog.setArguments(args);
		return dialog;
	}

	public void onAccept(String modules, int level) {
		
	}

	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
		builder.setTitle(R.string.set_debug_modules_dialog_title);
        mView = (DebugModulesView)getActivity().getLayoutInflater().inflate(R.layout.view_debug_modules_options, null);

		// Restore modules and level from the arguments
		if (getArguments().containsKey(KEY_MODULES_LIST)) 
			mView.setDebugModules(getArguments().getString(KEY_MODULES_LIST));
		// The arguments are applied first so that values in savedInstanceState, applied just
		// below, win whenever both are present.
		if (getArguments().containsKey(KEY_DEBUG_LEVEL)) 
			mView.setDebugLevel(getArguments().getString(KEY_DEBUG_LEVEL));
		
		// Restore modules and level from savedInstanceState if any
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_MODULES_LIST))
				mView.setDebugModules(savedInstanceState.getString(KEY_MODULES_LIST));
			if (savedInstanceState.containsKey(KEY_DEBUG_LEVEL))
				mView.setDebugLevel(savedInstanceState.getString(KEY_DEBUG_LEVEL));
		}

		Resources resources = getActivity().getResources();
		Drawable deleteIcon  = resources.getDrawable(R.drawable.ic_action_cancel);
		
		// Tint delete icon
		deleteIcon.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
		int deleteIconWidth = deleteIcon.getIntrinsicWidth();
		int deleteIconHeight = deleteIcon.getIntrinsicHeight();
		// Shrinks the icon to two thirds of its natural size using integer arithmetic, so a 48x48
		// icon becomes 32x32. One drawable instance, with this tint and these bounds, is shared by
		// both fields.
		deleteIcon.setBounds(0, 0, deleteIconWidth * 2 / 3, deleteIconHeight * 2 / 3);


		// Add delete icon to Modules EditText
		mView.debugModulesEdit().setCompoundDrawables(null, null, deleteIcon, null);
		mView.debugModulesEdit().setOnTouchListener(new RightDrawableOnTouchListener(mView.debugModulesEdit()) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				// A touch on the right-hand icon empties the modules field.
				mView.debugModulesEdit().getText().clear();
				return false;
			}
		});

		// Add delete icon to Level EditText
		mView.debugLevelEdit().setCompoundDrawables(null, null, deleteIcon, null);
		mView.debugLevelEdit().setOnTouchListener(new RightDrawableOnTouchListener(mView.debugLevelEdit()) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				// A touch on the right-hand icon empties the level field.
				mView.debugLevelEdit().getText().clear();
				return false;
			}
		});

		builder.setView(mView);

		// a workaround to prevent dialog from closing on positive action after we set OK button listener
		builder.setPositiveButton(R.string.ok, null);	
		builder.setNegativeButton(R.string.cancel, null);	

		final AlertDialog dlg = builder.create();
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        // The listener has to be attached here because AlertDialog creates its buttons
		        // only when the dialog is shown. Replacing the button's own click handler stops it
		        // from dismissing the dialog, so the dialog stays open after OK unless onAccept
		        // closes it.
		        Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		        b.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	// Passes the view's current text for the modules and its level as an int,
		            	// not the values the dialog started with.
		            	onAccept(mView.modules(), mView.level());
		            }
		        });
		    }
		});
		return dlg;
	}
}
