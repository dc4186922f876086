/*
 * Shows progress for a file copy: an overall bar, a bar for the current file and the current
 * file's name. onFinishInflate finds the three child views, binds the VFilesCopy held by
 * VDataStore, and registers as a data listener so later changes rebind through onDataChange;
 * destroy unregisters. In edit mode it returns before touching the children or the store.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VFilesCopy;

public class FilesCopyView extends LinearLayout implements VDataChangeListener {

	private ProgressBar
		totalProgress,
		currentProgress;
	private TextView
		currentFile;

	public FilesCopyView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		if(isInEditMode())
			return;
		
		totalProgress = (ProgressBar) findViewById(R.id.filescopy_totalprogress);
		currentProgress = (ProgressBar) findViewById(R.id.filescopy_curprogress);
		currentFile = (TextView) findViewById(R.id.filescopy_filelabel);
		// First bind from the store; a null result leaves the views as inflated.
		bind(VDataStore.getInstance().<VFilesCopy>obtainObject(VFilesCopy.class));
		VDataStore.getInstance().setOnDataCacheListener(this);
	}
	
	public void destroy() {
		VDataStore.getInstance().removeOnDataCacheListener(this);
	}

	@Override
	public void onDataChange(final Object object) {
		// Changes to other store objects are ignored.
		if(object instanceof VFilesCopy)
			bind((VFilesCopy) object);
	}

	private void bind(final VFilesCopy filesCopy) {
		if(filesCopy != null) {
			// Each max is set before its progress, because ProgressBar clamps progress to the
			// current max.
			totalProgress.setMax(filesCopy.totalMax);
			totalProgress.setProgress(filesCopy.totalProgress);
			currentProgress.setMax(filesCopy.currentMax);
			currentProgress.setProgress(filesCopy.currentProgress);
			currentFile.setText(filesCopy.currentFile);
		}
	}
}
