/*
 * Keeps a bounded, linear undo/redo list of text snapshots with their selections, plus an index of
 * the current one. makeStep appends a snapshot and first drops any steps past the current index.
 * getPreviousStep and getNextStep move that index within the list and return the step there.
 * getHistoryBackup and setHistoryBackup convert a window around the current step to and from the
 * plain EditStepBackup form carried by HistoryBackup.
 */
package com.belmedex.client.views.vedittext;

import android.text.Editable;

import java.util.ArrayList;

class EditHistory {

	private ArrayList<EditStep> mHistory = new ArrayList<EditStep>();
	private int mCurrentStep = 0;
	private int mMaxHistorySteps = 0;
	private boolean mEnabled = true;
		
	EditHistory(Editable text, int maxSteps)
	{
		mMaxHistorySteps = maxSteps;
		// The forced first step is the baseline: undo stops at index 0, and clear keeps this step.
		makeStep(text, text.length(), text.length(), true); // first step
	}
	
	public void makeStep(Editable text, int selectionStart, int selectionEnd, boolean force) 
	{
		if (!mEnabled) return;
		
		// A step is skipped when its text, with leading and trailing whitespace trimmed, equals
		// the current step's text; spans and selection are not compared.
		if (!force && mCurrentStep < mHistory.size()) {
			// avoid duplicate steps
			if (mHistory.get(mCurrentStep).text.toString().trim().equals(text.toString().trim()))
				return;
		}
		
		/*
		 * If somebody put some text after we undo'd - delete further steps
		 */
		if ((mCurrentStep+1) < mHistory.size()) {
			// After an undo the index sits before the end, so later steps are discarded first;
			// e.g. [A,B,C] at index 1 plus D gives [A,B,D].
			for (int j=(mHistory.size()-1);j>mCurrentStep;j--)
				mHistory.remove(j);
		}
		
		// At the cap the oldest step is dropped, e.g. max 3 with [A,B,C] adding D gives [B,C,D]
		// and index 2.
		if (mHistory.size()>=mMaxHistorySteps)
			mHistory.remove(0);
		
		mHistory.add(new EditStep(text, selectionStart, selectionEnd));
		mCurrentStep = mHistory.size()-1;
		
		return;
	}
	
	public EditStep getPreviousStep()
	{
		// Clamped, so repeated undo at index 0 keeps returning the first step.
		mCurrentStep = Math.max(mCurrentStep-1, 0);
		return mHistory.get(mCurrentStep);
	}
	
	public EditStep getNextStep()
	{
		mCurrentStep = Math.min(mCurrentStep+1, mHistory.size()-1);
		return mHistory.get(mCurrentStep);
	}

	public boolean isPreviousExists(boolean hasForcedFirstStep)
	{
		return (mCurrentStep == 0 && !hasForcedFirstStep) || mCurrentStep > 0;
	}
	
	public boolean isNextExists()
	{
		return mCurrentStep < mHistory.size()-1;
	}
	
	public HistoryBackup getHistoryBackup(int stepsBefore, int stepsAfter)
	{
		ArrayList<EditStep> history = getSafeRange(mCurrentStep-stepsBefore, mCurrentStep+stepsAfter);
		// E.g. current 8 with stepsBefore 5 makes the range start at 3, so the saved index is 5;
		// current 1 gives start 0 and index 1.
		int currentStep = mCurrentStep-Math.max(mCurrentStep-stepsBefore, 0); // index of current step within the saved range
		ArrayList<EditStepBackup> historyBackup = new ArrayList<EditStepBackup>();
		for (EditStep editStep: history)
			// converting EditStep to EditStepBackup
			historyBackup.add(new EditStepBackup((Editable) editStep.text, editStep.selectionStart, editStep.selectionEnd));
		return new HistoryBackup(currentStep, historyBackup);
	}
	
	public void setHistoryBackup(HistoryBackup backup, Editor editor)
	{
		if (backup.getHistory().isEmpty())
			return;
		
		// reset existing history
		mHistory.clear();
		for (EditStepBackup s: backup.getHistory())
			// copy with creating styled text from span elements
			mHistory.add(new EditStep(s.spans, s.text, s.selectionStart, s.selectionEnd, editor));
		// The saved index is taken as is, relative to the restored list.
		mCurrentStep = backup.getStep();
	}
	
	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}
	
	public boolean isEnabled()
	{
		return mEnabled;
	}
	
	public void clear(Editable text)
	{
		// remove all steps except the first one
    	for (int i=mHistory.size()-1;i>0;i--)
        	mHistory.remove(i);
    	mCurrentStep = mHistory.size()-1;
    	// rewrite step
    	EditStep step = mHistory.get(mCurrentStep);
    	// Rewrites the kept first step so the given text becomes the new baseline, with the caret
    	// at its end.
    	step.text = text.subSequence(0, text.length());
    	step.selectionStart = text.length();
    	step.selectionEnd = text.length();
	}
	
	public boolean isHistoryEmpty()
	{
		// Fewer than 2 steps means only the baseline exists.
		return mHistory.size() < 2;
	}
	
	private ArrayList<EditStep> getSafeRange(int startStep, int endStep)
	{
		startStep = Math.max(startStep, 0);
		endStep = Math.min(endStep, mHistory.size()-1);
		// subList's end is exclusive, hence the +1; wrapping it in a new ArrayList gives a list
		// separate from mHistory.
		return new ArrayList<EditStep>(mHistory.subList(startStep, endStep+1));
	}
}
