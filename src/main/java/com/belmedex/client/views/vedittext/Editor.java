/*
 * A rich-text EditText that keeps bold, italic, underline, strikethrough, link and emoticon spans
 * consistent while the user types, and records undo and redo steps. A TextWatcher drives the work:
 * beforeTextChanged snapshots image and custom-link spans and may record a history step, and
 * afterTextChanged repairs or deletes spans, rebuilds links and emoticons, and applies styles that
 * are still pending. Below Honeycomb (isAlternativeSpanControl) a SpanHolder owns the spans and
 * reapplies them to the text; otherwise spans are edited in place through SpanModification, with
 * DelayedSpans holding styles toggled while nothing is selected. Programmatic edits set
 * mIgnoreHistory so they record no step, and the button flags are recomputed from the selection
 * and pushed to a weakly held OnStateListener.
 */
package com.belmedex.client.views.vedittext;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.belmedex.client.utils.UtilsSmiles;
import com.belmedex.client.views.vedittext.VEditTextView.EditAction;
import com.belmedex.client.views.vedittext.VEditTextView.OnStateListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Editor extends EditText {
	/**
	 * Snapshot history limited to MAX_HISTORY_STEPS; init seeds it with the current text, and
	 * historyAction decides when a new step is taken.
	 */
	private EditHistory mEditHistory;
	/**
	 * Held weakly, so the caller must keep the listener reachable; every callback checks both the
	 * reference and its referent for null.
	 */
	private WeakReference<OnStateListener> mEditorListener;
	final public Pattern mBelmedexIdDetect = Pattern.compile("belmedex://(\\S+)/contact(\\S+)login=(\\S+)domain=(\\S+)");
	/**
	 * Shared matcher for mBelmedexIdDetect; isCustomUrl resets it to each href before searching.
	 */
	public Matcher mBelmedexIdMatcher = mBelmedexIdDetect.matcher("");
	/**
	 * Styles toggled with no selection wait here until applyDelayedSpans attaches them to the next
	 * typed text; they are cleaned on selection change, on click and after a deletion.
	 */
	public DelayedSpans mDelayedSpans = new DelayedSpans();
	/**
	 * Action of the previous history call; historyAction compares against it to merge runs of the
	 * same kind of edit.
	 */
	private EditAction mLastActionEdit = EditAction.NONE;
	/**
	 * Set in beforeTextChanged only when the length changes; an equal-length replacement keeps the
	 * previous value.
	 */
	private EditAction mCurrentActionEdit = EditAction.NONE;
	/**
	 * Lets purgeSpans skip a CLICK or REMOVE purge that directly follows one of the same kind.
	 */
	private EditAction mLastPurgeSpansAction = EditAction.NONE;
	/**
	 * While true, both watcher callbacks return early on the in-place path, and historyAction
	 * records nothing.
	 */
	private boolean mIgnoreHistory = false;
	private boolean mBoldStatus = false;
	private boolean mItalicStatus = false;
	private boolean mUnderlineStatus = false;
	private boolean mStrikeStatus = false;
	/**
	 * Set when removeSpansFix dropped a span before a change; afterTextChanged then recomputes the
	 * button states once and clears it.
	 */
	private boolean mCheckButtonsStatus = false;
	final private Pattern mUrlPattern = Pattern.compile("\\b(https?|ftp|rtsp|belmedex)://[-a-zA-Z\u0430-\u044f\u0410-\u042f0-9+&@#/%?=~_|!:,.;'\"*]*[-a-zA-Z\u0430-\u044f\u0410-\u042f0-9+&@#/%=~_|*]");
	final private Matcher mUrlMatcher = mUrlPattern.matcher("");
	final private String[] mUrlProtocols = new String[] {"http://", "https://", "rtsp://", "ftp://"};
	/**
	 * Keyed by the hashCode of a placeholder StyleSpan laid over each custom link, so the link
	 * survives addLinks removing every URLSpan.
	 */
	private HashMap<Integer, SpanCustomUrl> mCustomUrls = new HashMap<Integer, SpanCustomUrl>();
	/**
	 * Links recovered by extractPreviousUrlSpans; restoreCustomUrlSpans reapplies them at their
	 * saved offsets on API 14 to 19 and then clears the list.
	 */
	private ArrayList<SpanCustomUrl> mAdditionalCustomUrls = new ArrayList<SpanCustomUrl>();
	private Editor mThisEditor;
	/**
	 * Both maps are taken in beforeTextChanged and compared in afterTextChanged to spot spans
	 * whose text was only partly edited.
	 */
	private HashMap<ImageSpan, SpanInfo> mPreviousImageSpansMap;
	private HashMap<URLSpan, SpanInfo> mPreviousCustomUrlSpansMap;
	/**
	 * Text as it was before a deletion; extractPreviousUrlSpans uses it only if the text after the
	 * change is the same string.
	 */
	private CharSequence mTextBeforeCorrection = null;
	/**
	 * Inserted range from onTextChanged: typing three characters at offset 5 gives 5 and 8.
	 */
	private int mTextChangedStart = 0;
	private int mTextChangedEnd = 0;
	public Matcher mSmilesMatcher;
	/**
	 * Length after the last afterTextChanged; zero marks the next change as a first one, which
	 * snapshots the custom links of the whole text.
	 */
	private int mPreviousCharsCount = 0;
	/**
	 * Delayed spans attached in the last applyDelayedSpans, reapplied by applySavedComposingSpans
	 * below Jelly Bean.
	 */
	private ArrayList<Object> mSavedComposingSpans = new ArrayList<Object>();
	private SpanHolder mSpanHolder;
	/**
	 * Pending span edits gathered from SpanModification; updateEditableSpans applies them once the
	 * text length changes.
	 */
	private ArrayList<SpanEdit> mEditableSpans = new ArrayList<SpanEdit>();
	/**
	 * Start of the input-method composing span when delayed spans were last applied, or -1 when
	 * there was none.
	 */
	private int mComposingStart = 0;
	public static final int MAX_LINKS = 50;
	public static final int MAX_SMILES = 50;
	public static final int MAX_HISTORY_STEPS = 10;

	public Editor(Context context) {
		super(context);
		init(context);
		// Created after init, so anything init triggers would see no holder; applyButtonsStatus
		// returns early in that case.
		mSpanHolder = new SpanHolder();
	}

	public Editor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		mSpanHolder = new SpanHolder();
	}

	public Editor(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
		mSpanHolder = new SpanHolder();
	}

	@TargetApi(21)
	public Editor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
		mSpanHolder = new SpanHolder();
	}

	/**
	 * Builds a separate spannable from plain text and a list of style elements without touching
	 * the editor's own text; width and height are passed through to SpanModification, and elements
	 * with styleType 0 are skipped, as 0 also means "no style" in getStyleType.
	 */
	public Editable makeSpanElements(Context context, String text, ArrayList<SpanElement> elements, int width, int height) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		SpanModification span = new SpanModification(builder, context, width, height);
		for (SpanElement element: elements) {
			if (element.styleType != 0)
				span.applyStyleForRange(element.styleType, element.start, element.end, element.url);
		}
		return builder;
	}

	private void init(Context context) {
		mSmilesMatcher = UtilsSmiles.sSmilesPattern.matcher("");
		mEditHistory = new EditHistory(getText(), MAX_HISTORY_STEPS);
		mThisEditor = this;
		// Every text change passes through this watcher, including setText calls made by undo,
		// redo and the editor's own span repairs.
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mTextChangedStart = start;
				mTextChangedEnd = start + count;
				if (mEditorListener != null && mEditorListener.get() != null)
					mEditorListener.get().onTextChanged(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The SpanHolder path only classifies the edit and snapshots image and custom-link
				// spans; the holder does the rest in afterTextChanged.
				if (isAlternativeSpanControl()) {
					if (count > after)
						mCurrentActionEdit = EditAction.REMOVE;
					else
					if (count < after)
						mCurrentActionEdit = EditAction.INSERT;
					mPreviousImageSpansMap = makeImageSpansMap((Editable)s);
					mPreviousCustomUrlSpansMap = makeCustomUrlsMap((Editable)s);
				} else {
					if (mIgnoreHistory)
						return;

					Editable e = (Editable)s;
					// Runs before the text changes, so the span bounds it checks still refer to
					// the old text.
					mCheckButtonsStatus = removeSpansFix(e, start, count, after);
					mPreviousImageSpansMap = makeImageSpansMap(e);
					// Replaces the custom-link map with placeholders for every custom link in the
					// current text.
					saveCustomUrlSpans(e, 0, s.length(), false);

					if (count > after) {
						mCurrentActionEdit = EditAction.REMOVE;
						// Kept as the text before the deletion; extractPreviousUrlSpans later
						// compares it with the text after the change.
						mTextBeforeCorrection = s.subSequence(0, s.length());
					} else
					if (count < after)
						mCurrentActionEdit = EditAction.INSERT;
				}
				// A step is considered when text is removed or replaced, or exactly one character
				// is inserted; a pure multi-character insertion such as count 0 with after 5
				// records nothing here.
				if (count != 0 || after == 1)
					historyAction((Editable)s, mCurrentActionEdit, false);
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isAlternativeSpanControl()) {
					// The text is shorter than the holder's copy, so a deletion may have cut into
					// an emoticon; a successful removal ends this call because the delete
					// re-enters the watcher.
					if (mSpanHolder.getText().length() > s.length()) {
						if (removeEmoticonText(s))
							return;
					}
					removeContactUrlsText(s, null);
					// The holder is filled from the text only when empty, which is after
					// clearText, a history restore or at start.
					if (mSpanHolder.isEmpty())
						mSpanHolder.extractSpans(mThisEditor, s);
					mSpanHolder.applyNewText(s.toString(), getSelectionStart(), null);
					mSpanHolder.applySpans(s, mThisEditor);
					applyStyles();
					applyButtonsStatus(null);
				} else {
					if (mIgnoreHistory)
						return;
					// First change after the text was empty or restored: snapshot the custom links
					// before addLinks strips URLSpans.
					if (mPreviousCharsCount == 0 && s.length() > 0)
						saveCustomUrlSpans(s, 0, s.length(), false);
					// Order matters: emoticon repair, then pre-deletion links, then addLinks,
					// which ends with restoreCustomUrlSpans, then emoticons and pending span
					// edits.
					removeEmoticonText(s);
					extractPreviousUrlSpans(s);
					addLinks();
					addEmoticons();
					updateEditableSpans();
					// A delta of 1 is a single typed character; above 1 is a paste or
					// multi-character insert, 0 an equal-length replacement.
					int lengthDelta = s.length() - mPreviousCharsCount;
					if (lengthDelta > 1|| lengthDelta == 0) {
						if (mTextChangedStart < mTextChangedEnd) {
							// The purge range is the changed range widened by one character each
							// side and clamped: changes at 4..7 in a 10-character text purge 3..8.
							int starSpanPosition = Math.max(0, mTextChangedStart - 1);
							int endSpanPosition = Math.min(mTextChangedEnd + 1, s.length());
							purgeSpans(s, starSpanPosition, endSpanPosition, EditAction.NONE);
							applyDelayedSpans(s, mTextChangedStart, mTextChangedEnd);
						}
					} else
					if (lengthDelta < 0) {
						// A deletion purges the whole text with REMOVE, skipped if the previous
						// purge was also a REMOVE, and drops the pending delayed styles.
						purgeSpans(s, 0, length(), EditAction.REMOVE);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							SpanModification span = new SpanModification(mThisEditor);
							applyButtonsStatus(span);
							mCheckButtonsStatus = false;
						}
						mDelayedSpans.clean();
					}
					// For any insertion, merge same-kind spans that now overlap inside the
					// inserted range, then attach delayed styles to it.
					if (mTextChangedStart < mTextChangedEnd) {
						removeOverlappedSpans(mTextChangedStart, mTextChangedEnd);
						applyDelayedSpans(s, mTextChangedStart, mTextChangedEnd);
					}

					if (mCheckButtonsStatus) {
						SpanModification span = new SpanModification(mThisEditor);
						applyButtonsStatus(span);
						mCheckButtonsStatus = false;
					}

					// Baseline for the next lengthDelta.
					mPreviousCharsCount = s.length();
				}
			}
		});

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SpanHolder path records a CLICK step and refreshes the buttons; the other
				// path first normalizes every span, then records the step and drops delayed
				// styles.
				if (isAlternativeSpanControl()) {
					historyAction(getText(), EditAction.CLICK, false);
					mSpanHolder.clearTemporarySpans();
					applyButtonsStatus(null);
				} else {
					purgeSpans(getText(), 0, length(), EditAction.CLICK);
					SpanModification span = new SpanModification(mThisEditor);
					applyButtonsStatus(span);
					historyAction(getText(), EditAction.CLICK, false);
					mDelayedSpans.clean();
				}
				if (mEditorListener != null && mEditorListener.get() != null)
					mEditorListener.get().onEditorClick();
			}
		});
	}

	/**
	 * True below API 11; it selects the SpanHolder path in every method that branches on it.
	 */
	private boolean isAlternativeSpanControl() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Checked in a fixed order, so a result holding a bold StyleSpan reports bold first; a
	 * StyleSpan whose style is neither BOLD nor ITALIC falls through to the later checks and can
	 * end at 0.
	 */
	public static int getStyleType(SpanTypeCast styleResult) {
		StyleSpan styleSpan = styleResult.getClassStyleSpan();
		if (styleSpan != null) {
			if (styleSpan.getStyle() == Typeface.BOLD)
				return SpanModification.STYLE_BOLD;
			if (styleSpan.getStyle() == Typeface.ITALIC)
				return SpanModification.STYLE_ITALIC;
		}
		if (styleResult.getClassStyleUnderline() != null)
			return SpanModification.STYLE_UNDERLINE;
		if (styleResult.getClassStyleStrikethrough() != null)
			return SpanModification.STYLE_STRIKETHROUGH;
		if (styleResult.getClassStyleImage() != null)
			return SpanModification.STYLE_EMOTICON;
		if (styleResult.getClassStyleUrl() != null)
			return SpanModification.STYLE_URL;
		return 0;
	}

	public void setOnStateListener(OnStateListener listener) {
		mEditorListener = new WeakReference<OnStateListener>(listener);
	}

	/**
	 * Forces a step for the current text first, so redo can come back to it; mIgnoreHistory keeps
	 * the restoring setText from recording steps of its own.
	 */
	public void undo() {
		historyAction(getText(), EditAction.CLICK, true);	// Create last step
		mIgnoreHistory = true;
		EditStep previousStep;
		previousStep = mEditHistory.getPreviousStep();
		restoreTextFromHistory(previousStep);
		mIgnoreHistory = false;
		undoRedoStatusChanged(getText().toString().isEmpty());
	}

	/**
	 * Mirror of undo that moves forward through the history.
	 */
	public void redo() {
		historyAction(getText(), EditAction.CLICK, true);	// Create last step

		mIgnoreHistory = true;
		EditStep nextStep;
		nextStep = mEditHistory.getNextStep();
		restoreTextFromHistory(nextStep);
		mIgnoreHistory = false;
		undoRedoStatusChanged(getText().toString().isEmpty());
	}

	public boolean isUndoAvailable() {
		// Has a side effect: records a FOCUS step unless the last recorded action was already
		// FOCUS.
		historyAction(getText(), EditAction.FOCUS, false);	// Create last step
		return mEditHistory.isPreviousExists(getText().toString().isEmpty());
	}

	public boolean isRedoAvailable() {
		return mEditHistory.isNextExists();
	}

	public HistoryBackup getUndoRedoBackup(int historyLimitSize, int utf8MaxBytes) {
		return mEditHistory.getHistoryBackup(historyLimitSize, utf8MaxBytes);
	}

	public void setUndoRedoFromBackup(HistoryBackup backup) {
		// A null or empty backup leaves the current history untouched.
		if (backup == null || backup.getHistory().isEmpty())
			return;
		mEditHistory.setHistoryBackup(backup, this);
	}

	public boolean pressBoldButton() {
		if (isAlternativeSpanControl()) {
			mBoldStatus = setFormat(SpanModification.STYLE_BOLD);
			if (mEditorListener != null && mEditorListener.get() != null)
				mEditorListener.get().onBoldStyleSet(mBoldStatus);
		} else {
			// On the in-place path: drop an old-API composing span, toggle bold on the selection
			// or in the delayed styles, register pending span edits, stretch styles that cut into
			// an emoticon, then record a step if the status changed.
			removeComposingInputMethod();
			SpanModification span = new SpanModification(this);
			span.bold(mDelayedSpans);
			setEditSpan(span);
			updateImageSpanChanges();
			// Compares the status after toggling with the previous flag; see
			// getFormatStatusWithHistory for when that makes a step.
			boolean newStatus = getFormatStatusWithHistory(span.isBoldStatus(mDelayedSpans), mBoldStatus);
			mBoldStatus = newStatus;
			if (mEditorListener != null && mEditorListener.get() != null)
				mEditorListener.get().onBoldStyleSet(mBoldStatus);
		}
		return mBoldStatus;
	}

	/**
	 * Same sequence as pressBoldButton, for italic.
	 */
	public boolean pressItalicButton() {
		if (isAlternativeSpanControl()) {
			mItalicStatus = setFormat(SpanModification.STYLE_ITALIC);
			if (mEditorListener != null && mEditorListener.get() != null)
				mEditorListener.get().onItalicStyleSet(mItalicStatus);
		} else {
			removeComposingInputMethod();
			SpanModification span = new SpanModification(this);
			span.italic(mDelayedSpans);
			setEditSpan(span);
			updateImageSpanChanges();
			boolean newStatus = getFormatStatusWithHistory(span.isItalicStatus(mDelayedSpans), mItalicStatus);
			mItalicStatus = newStatus;
			if (mEditorListener != null && mEditorListener.get() != null)
				mEditorListener.get().onItalicStyleSet(mItalicStatus);
		}
		return mItalicStatus;
	}

	/**
	 * Same sequence as pressBoldButton, for underline.
	 */
	public boolean pressUnderlineButton() {
		if (isAlternativeSpanControl()) {
			mUnderlineStatus = setFormat(SpanModification.STYLE_UNDERLINE);
			if (mEditorListener != null && mEditorListener.get() != null)
				mEditorListener.get().onUnderlineStyleSet(mUnderlineStatus);
		} else {
			removeComposingInputMethod();
			SpanModification span = new SpanModification(this);
			span.underline(mDelayedSpans);
			setEditSpan(span);
			updateImageSpanChanges();
			boolean newStatus = getFormatStatusWithHistory(span.isUnderlineStatus(mDelayedSpans), mUnderlineStatus);
			mUnderlineStatus = newStatus;
			if (mEditorListener != null && mEditorListener.get() != null)
				mEditorListener.get().onUnderlineStyleSet(mUnderlineStatus);
		}
		return mUnderlineStatus;
	}

	/**
	 * Same sequence as pressBoldButton, for strikethrough.
	 */
	public boolean pressStrikeButton() {
		if (isAlternativeSpanControl()) {
			mStrikeStatus = setFormat(SpanModification.STYLE_STRIKETHROUGH);
			if (mEditorListener != null && mEditorListener.get() != null)
				mEditorListener.get().onStrikeStyleSet(mStrikeStatus);
		} else {
			removeComposingInputMethod();
			SpanModification span = new SpanModification(this);
			span.strikethrough(mDelayedSpans);
			setEditSpan(span);
			updateImageSpanChanges();
			boolean newStatus = getFormatStatusWithHistory(span.isStrikethroughStatus(mDelayedSpans), mStrikeStatus);
			mStrikeStatus = newStatus;
			if (mEditorListener != null && mEditorListener.get() != null)
				mEditorListener.get().onStrikeStyleSet(mStrikeStatus);
		}
		return mStrikeStatus;
	}

	public void pressBackspace() {
		// A down and up key pair goes through normal key handling, so the watcher sees the
		// deletion like a typed one.
		dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL ) );
	    dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_DEL ) );
	}

	public void insertText(String text) {
		if (isAlternativeSpanControl()) {
			int sel = getSelectionStart();
			mSpanHolder.insertText(text, getSelectionStart(), getSelectionEnd());
			// Cursor lands after the inserted text, clamped to the new length: cursor 3 and "ab"
			// in a 10-character result give 5.
			int newCursor = Math.max(0, Math.min(sel + text.length(), mSpanHolder.getText().length()));
			setText(mSpanHolder.getText());
			setSelection(newCursor, newCursor);
		} else {
			int sel = getSelectionStart();
			SpanModification span = new SpanModification(this);
			span.insertText(text);
			int newCursor = Math.max(0, Math.min(sel + text.length(), getText().length()));
			setSelection(newCursor, newCursor);
		}
		// Forced INSERT step, so every programmatic insert can be undone on its own.
		historyAction(getText(), EditAction.INSERT, true);
	}

	public void replaceSelection(CharSequence text) {
		int cursorPos = getSelectionEnd();
		// Edits a subsequence of the text and then replaces the whole content with setText, which
		// runs the watcher once for the new content.
		Editable editable = (Editable)getText().subSequence(0, length());
		editable.replace(getSelectionStart(), getSelectionEnd(), text);	// Remove old text with spans
		setText(editable);
		cursorPos = Math.min(cursorPos, length());	// Shorter text can end before the old selection end
		setSelection(cursorPos, cursorPos);
	}

	public void applyStyles() {
		// Links are rebuilt here only on the SpanHolder path; the other path rebuilds them inside
		// afterTextChanged.
		if (isAlternativeSpanControl())
			addLinks();
		addEmoticons();
	}

	public void insertUrl(String name, String url) {
		if (isAlternativeSpanControl()) {
			String text = mSpanHolder.insertUrl(name, url, getSelectionStart(), getSelectionEnd());
			// The selection start is read before setText, so the cursor lands right after the
			// inserted link text.
			int newCursor = getSelectionStart() + text.length();
			setText(mSpanHolder.getText());
			setSelection(newCursor, newCursor);
		} else {
			removeComposingInputMethod();
			SpanModification span = new SpanModification(this);
			span.insertUrl(name, url);
		}
		historyAction(getText(), EditAction.INSERT, true);
	}

	public boolean isBoldPressed() {
		return mBoldStatus;
	}

	public boolean isItalicPressed() {
		return mItalicStatus;
	}

	public boolean isUnderlinePressed() {
		return mUnderlineStatus;
	}

	public boolean isStrikePressed() {
		return mStrikeStatus;
	}

	public void setHistoryEnabled(boolean enabled) {
		mEditHistory.setEnabled(enabled);
	}

	public void clearText() {
		if (isAlternativeSpanControl()) {
			// The holder is emptied first, so the watcher rebuilds it from the new empty text.
			mSpanHolder.clear();
			setText("");
		} else {
			// Drops the pre-deletion snapshot so extractPreviousUrlSpans has nothing to compare
			// against.
			mTextBeforeCorrection = null;
			setText("");
		}
	}

	public boolean isHistoryEnabled() {
		return mEditHistory.isEnabled();
	}

	/**
	 * Runs after addLinks removed every URLSpan and re-linked plain URLs; each placeholder
	 * StyleSpan found in mCustomUrls is removed, and its link is restored if the text under it
	 * still equals the saved link text.
	 */
	private void restoreCustomUrlSpans() {
		Editable editable = getText();
		SpanModification span = new SpanModification(this);
		StyleSpan[] styleSpans = editable.getSpans(0, editable.length(), StyleSpan.class);
		ArrayList<Pair<Integer, Integer>> removeEmptySpans = new ArrayList<Pair<Integer, Integer>>();
		for (StyleSpan s: styleSpans) {
			SpanCustomUrl customUrl = mCustomUrls.get(s.hashCode());
			if (customUrl != null) {
				int start = editable.getSpanStart(s);
				int end = editable.getSpanEnd(s);
				editable.removeSpan(s);
				String spanText = editable.toString().substring(start, end);
				// Text under the placeholder changed, as when link text "Ann" was edited to "An":
				// outside API 14 to 19 that range is scheduled for deletion, so a partly edited
				// custom link disappears entirely.
				if (customUrl.text.equals(spanText)) {
					span.applyStyleForRange(SpanModification.STYLE_URL, start,  end, customUrl.url);
				} else
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					// Schedule span, that doesn't have a text anymore for deletion
					removeEmptySpans.add(new Pair<Integer, Integer>(start, end));
				}
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH  && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			for (SpanCustomUrl customUrl: mAdditionalCustomUrls) {
				// A saved link is reapplied only if it fits in the text: position 4 with text
				// length 3 needs at least 7 characters.
				int end = customUrl.position + customUrl.text.length();
				if (customUrl.position < editable.length() && end <= editable.length())
					span.applyStyleForRange(SpanModification.STYLE_URL, customUrl.position, end, customUrl.url);
			}
		}
		mAdditionalCustomUrls.clear();
		// Deletion waits until all tags are read, so the offsets read in the loop refer to
		// unchanged text. It runs from the last range to the first, so no deletion shifts a range
		// still to be deleted.
		Collections.sort(removeEmptySpans, new Comparator<Pair<Integer, Integer>>() {
			@Override
			public int compare(Pair<Integer, Integer> a, Pair<Integer, Integer> b) {
				return b.first - a.first;
			}
		});
		for (Pair<Integer, Integer> pair: removeEmptySpans) {
			editable.delete(pair.first, pair.second);
		}
	}

	public void clearHistory() {
		// Resets the history to a single state holding the current text.
		mEditHistory.clear(getText());
	}

	public boolean isHistoryEmpty() {
		return mEditHistory.isHistoryEmpty();
	}

	@Override
	public void clearComposingText() {
		// Normalizes all non-composing spans before the input method drops its composing region;
		// NONE bypasses the repeat guard in purgeSpans.
		purgeSpans(getText(), 0, length(), EditAction.NONE);
		super.clearComposingText();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Gaining focus refreshes the buttons from the selection; losing it records a FOCUS step.
		if (hasWindowFocus) {
			SpanModification span = new SpanModification(this);
			applyButtonsStatus(span);
		} else
			historyAction(getText(), EditAction.FOCUS, false);
		if (mEditorListener != null && mEditorListener.get() != null)
			mEditorListener.get().onFocusChanged(hasWindowFocus);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		// mDelayedSpans is set by a field initializer, which runs only after the superclass
		// constructor returns; this covers calls made before then.
		if (mDelayedSpans == null)
			return;
		if (selStart > selEnd) {
			// A reversed selection such as (7, 3) collapses to (7, 7); setSelection re-enters this
			// method with a normal range.
			setSelection(selStart, selStart);
		} else {
			// Widens the selection over whole emoticons, reads the button states for it, and drops
			// delayed styles because the cursor moved.
			correctSelectionForImages();
			SpanModification span = new SpanModification(this);
			applyButtonsStatus(span);
			mDelayedSpans.clean();
		}
	}

	public StringSpans getStringSpans() {
		return new StringSpans(getText());
	}

	/**
	 * Plain record of one style range; spans of type 6 are marked not editable and may carry a
	 * URL.
	 */
	public class SpanObject {
		public int start;
		public int end;
		public int type;
		public boolean editable;
		public String url;
		SpanObject(int start, int end, int type, boolean editable, String url) {
			this.start = start;
			this.end = end;
			this.type = type;
			this.editable = editable;
			this.url = url;
		}
	}

	/**
	 * Snapshot of the text and its style spans, with overlapping spans of the same type merged.
	 */
	public class StringSpans {
		public ArrayList<SpanObject> spans;
		public String text = "";

		public StringSpans(Editable editable) {
			spans = extractSpans(editable);
			text = editable.toString();
		}

		private ArrayList<SpanObject> extractSpans(Spannable text) {
			Object spans[] = text.getSpans(0, text.length(), Object.class);
			ArrayList<SpanObject> foundSpans = new ArrayList<SpanObject>();
			for (Object span: spans) {
				SpanTypeCast styleSpan = getStyleSpan(span, text);
				if (styleSpan != null) {
					int spanType = getStyleType(styleSpan);
					if (spanType == 0)
						continue;
					String url = "";
					// For type 6 the href is kept only when it is a custom link or equals the
					// visible text; otherwise the URL is stored as an empty string.
					if (spanType == 6) {
						String spanText = text.toString().substring(text.getSpanStart(span), text.getSpanEnd(span));
						url = styleSpan.getClassStyleUrl().getURL();
						if (!isCustomUrl(spanText, url) && !spanText.equals(url))
							url = "";
					}
					SpanObject spanObj = new SpanObject(
							text.getSpanStart(span),
							text.getSpanEnd(span),
							spanType,
							spanType != 6,
							url
						);
					foundSpans.add(spanObj);
				}
			}
			removeOverlappedSpans(foundSpans);
			return foundSpans;
		}

		private SpanTypeCast getStyleSpan(Object span, Spannable text) {
			int spanFlags = text.getSpanFlags(span);

			// Composing spans belong to the input method and are never exported as styles.
			if ((spanFlags & Spanned.SPAN_COMPOSING) != 0)
				return null;

			SpanTypeCast spanStyleRes = new SpanTypeCast(span, spanFlags);
			if (!spanStyleRes.isStyleClass())
				return null;
			return spanStyleRes;
		}

		/**
		 * Each pass takes the first span with same-type overlaps, removes those overlaps and adds
		 * a span covering the union; bold 0..5 and bold 3..8 lose 3..8 and gain 0..8, and the loop
		 * stops on a pass that finds none.
		 */
		private void removeOverlappedSpans(ArrayList<SpanObject> foundSpans) {
			ArrayList<SpanObject> overlapping = new ArrayList<SpanObject>();
			ArrayList<SpanObject> removeSpans = new ArrayList<SpanObject>();

			do {
				overlapping.clear();
				removeSpans.clear();
				for (SpanObject span: foundSpans) {
					overlapping = getOverlappedSpans(span, foundSpans);
					if (overlapping.isEmpty())
						continue;
					int start = span.start;
					int end = span.end;
					for (SpanObject plugin: overlapping) {
						start = Math.min(plugin.start, start);
						end = Math.max(plugin.end, end);
						removeSpans.add(plugin);
					}
					// A negative bound marks a span no longer in the text, so the span is dropped
					// instead of being widened.
					if (start < 0 || end < 0) {
						removeSpans.add(span);
					} else {
						foundSpans.add(new SpanObject(start, end, span.type, span.editable, span.url));
					}
					// The list was changed while being iterated, so the pass stops here and a
					// fresh pass starts.
					break;
				}
				for (SpanObject span: removeSpans) {
					foundSpans.remove(span);
				}
			} while (!overlapping.isEmpty());
		}

		/**
		 * Counts another span of the same type whose start or end lies strictly inside this one:
		 * for 2..6, a span 4..9 counts while 6..9 and another 2..6 do not.
		 */
		private ArrayList<SpanObject> getOverlappedSpans(SpanObject span, ArrayList<SpanObject> spans) {
			ArrayList<SpanObject> overlapped = new ArrayList<SpanObject>();

			for (SpanObject spanPlugin: spans) {
				if (spanPlugin.hashCode() != span.hashCode() && spanPlugin.type == span.type) {
					if (spanPlugin.start > span.start &&
						spanPlugin.start < span.end
						||
						spanPlugin.end > span.start &&
						spanPlugin.end < span.end)
							overlapped.add(spanPlugin);
				}
			}
			return overlapped;
		}
	}

	/**
	 * For each custom link in the range, a NORMAL StyleSpan placeholder is laid over the same
	 * range and mapped to its href, text and start; counting stops after MAX_LINKS, so at most 51
	 * are saved.
	 */
	private void saveCustomUrlSpans(Editable text, int spanStart, int spanEnd, boolean append) {
		URLSpan urlSpans[] = text.getSpans(spanStart, spanEnd, URLSpan.class);
		if (!append)
			mCustomUrls.clear();
		int limit = 0;
		for (URLSpan urlSpan: urlSpans) {
			String spanText = text.toString().substring(text.getSpanStart(urlSpan), text.getSpanEnd(urlSpan));
			if (isCustomUrl(spanText, urlSpan.getURL())) {
				StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);
				text.setSpan(styleSpan, text.getSpanStart(urlSpan), text.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				SpanCustomUrl customUrl = new SpanCustomUrl(urlSpan.getURL(), spanText, text.getSpanStart(urlSpan));
				mCustomUrls.put(styleSpan.hashCode(), customUrl);
				if (++limit > MAX_LINKS)
					return;
			}
		}
	}

	/**
	 * Only on API 14 to 19, and only when the current text equals the pre-deletion snapshot: every
	 * URLSpan in the snapshot not already saved at that position is queued for
	 * restoreCustomUrlSpans.
	 */
	private void extractPreviousUrlSpans(Editable text) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH  || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			mTextBeforeCorrection = null;
			return;
		}

		if (mTextBeforeCorrection == null)
			return;

		// An unequal snapshot is kept for later calls instead of being cleared.
		if (!mTextBeforeCorrection.toString().equals(text.toString()))
			return;

		Editable textBeforeCorrection = (Editable)mTextBeforeCorrection;
		int lastCorrectionLength = mTextBeforeCorrection.length();
		URLSpan lastCorrectionUrlSpans[] = textBeforeCorrection.getSpans(0, lastCorrectionLength, URLSpan.class);
		for (URLSpan span: lastCorrectionUrlSpans) {
			int start = textBeforeCorrection.getSpanStart(span);
			int end = textBeforeCorrection.getSpanEnd(span);
			String spanText = textBeforeCorrection.toString().substring(start, end);
			if (!isCustomUrlExists(spanText, span.getURL(), start))
				mAdditionalCustomUrls.add(new SpanCustomUrl(span.getURL(), spanText, start));
		}
		mTextBeforeCorrection = null;
	}

	/**
	 * A saved link matches only when position, text and href are all equal.
	 */
	private boolean isCustomUrlExists(String text, String url, int position) {
		for (SpanCustomUrl customUrl :mCustomUrls.values()) {
			if (customUrl.position == position &&
				customUrl.text.equals(text) &&
				customUrl.url.equals(url))
				return true;
		}
		return false;
	}

	/**
	 * Link saved for restoring; position is its start offset when it was saved.
	 */
	private class SpanCustomUrl {
		public String text;
		public String url;
		public int position;
		SpanCustomUrl(String url, String text, int position) {
			this.url = url;
			this.text = text;
			this.position = position;
		}
	}

	/**
	 * A custom link has visible text that differs from its href, an href that is not the text with
	 * one of mUrlProtocols prepended, and an href matching mBelmedexIdDetect. Empty text or an empty
	 * href is never custom.
	 */
	boolean isCustomUrl(String textUrl, String href) {
		if (textUrl.isEmpty() || href.isEmpty())
			return false;
		if (textUrl.equals(href))
			return false;
		for (String protocol: mUrlProtocols) {
			if ((protocol + textUrl).equals(href))
				return false;
		}
		if (mBelmedexIdMatcher.reset(href).find())
			return true;
		return false;
	}

	private void undoRedoStatusChanged(boolean isSpanEmpty) {
		if (mEditorListener != null && mEditorListener.get() != null) {
			// The undo state depends on whether the text is empty, as EditHistory.isPreviousExists
			// takes that flag.
			mEditorListener.get().onUndoEnabled(mEditHistory.isPreviousExists(isSpanEmpty));
			mEditorListener.get().onRedoEnabled(mEditHistory.isNextExists());
		}
	}

	/**
	 * Maps each image span object to its covered text and bounds at call time.
	 */
	private HashMap<ImageSpan, SpanInfo> makeImageSpansMap(Editable editable) {
		HashMap<ImageSpan, SpanInfo> map = new HashMap<ImageSpan, SpanInfo>();
		int textLength = editable.length();
		ImageSpan[] spans = editable.getSpans(0, textLength, ImageSpan.class);
		for (ImageSpan span: spans) {
			int start = editable.getSpanStart(span);
			int end = editable.getSpanEnd(span);
			String text = editable.toString().substring(start, end);
			map.put(span, new SpanInfo(text, start, end));
		}
		return map;
	}

	/**
	 * Like makeImageSpansMap, but keeps only URL spans that isCustomUrl accepts.
	 */
	private HashMap<URLSpan, SpanInfo> makeCustomUrlsMap(Editable editable) {
		HashMap<URLSpan, SpanInfo> map = new HashMap<URLSpan, SpanInfo>();
		int textLength = editable.length();
		URLSpan[] spans = editable.getSpans(0, textLength, URLSpan.class);
		for (URLSpan span: spans) {
			int start = editable.getSpanStart(span);
			int end = editable.getSpanEnd(span);
			String text = editable.toString().substring(start, end);
			if (!isCustomUrl(text, span.getURL()))
				continue;
			map.put(span, new SpanInfo(text, start, end));
		}
		return map;
	}

	/**
	 * Removes what is left of an emoticon after an edit, at most one per call; the delete
	 * re-enters the watcher with mIgnoreHistory set, so the in-place path skips that nested
	 * change.
	 */
	private boolean removeEmoticonText(Editable text) {
		if (mPreviousImageSpansMap == null)
			return false;	// The previous spans don't exist

		HashMap<ImageSpan, SpanInfo> currentImageSpansMap = makeImageSpansMap(text);
		for (Entry<ImageSpan, SpanInfo> entry: currentImageSpansMap.entrySet()) {
			SpanInfo prevSpanInfo = mPreviousImageSpansMap.get(entry.getKey());
			if (prevSpanInfo == null)
				continue;
			SpanInfo currentSpanInfo = entry.getValue();
			// The text under an existing image span has changed its length: remove the whole span
			if (prevSpanInfo.text.length() != currentSpanInfo.text.length()) {
				mIgnoreHistory = true;
				int start = text.getSpanStart(entry.getKey());
				int end = text.getSpanEnd(entry.getKey());
				setSelection(start, start	);	// Set cursor position to the start of the span
				text.delete(start, end);		// Remove the span
				mIgnoreHistory = false;
				return true;					// One removal operation per time. Exit.
			}
		}

		// A span that vanished entirely: its old bounds are clamped to the new length, and from
		// its old start only the run of characters that still match its old text is deleted.
		for (Entry<ImageSpan, SpanInfo> entry: mPreviousImageSpansMap.entrySet()) {
			if (currentImageSpansMap.containsKey(entry.getKey())) {
				continue;
			}
			SpanInfo prevSpanInfo = entry.getValue();
			int start = Math.max(0, Math.min(prevSpanInfo.start, text.length()));
			int end = Math.max(0, Math.min(prevSpanInfo.end, text.length()));
			String wordAfterDeleting = text.toString().substring(start, end);
			if (!wordAfterDeleting.equals(prevSpanInfo.text)) {
				// Example: ":-)" at 4..7 loses ")" and its span is gone; the new text at 4..7
				// reads ":-x", so two characters match and 4..6 is deleted, removing ":-".
				int i = 0;
				end = start;
				while (i < wordAfterDeleting.length() && i < prevSpanInfo.text.length()) {
					if (wordAfterDeleting.charAt(i) != prevSpanInfo.text.charAt(i))
						break;
					i++;
					end++;
				}
			}
			mIgnoreHistory = true;
			setSelection(start, start);	// Set cursor position to the start of the span
			text.delete(start, end);	// Remove the span
			mIgnoreHistory = false;
			return true;
		}
		return false;
	}

	/**
	 * Used on the SpanHolder path: any custom link still present whose text changed is removed
	 * from the holder, and its text is deleted unless it equals addingContent; afterTextChanged
	 * passes null, so the text is always deleted there.
	 */
	private boolean removeContactUrlsText(Editable text, String addingContent) {
		if (mPreviousCustomUrlSpansMap == null || text.toString().isEmpty())
			return false;	// The previous spans don't exist
		HashMap<URLSpan, SpanInfo> currentUrlSpansMap = makeCustomUrlsMap(text);

		ArrayList<URLSpan> removeSpans = new ArrayList<URLSpan>();
		ArrayList<Boolean> removeText = new ArrayList<Boolean>();

		for (Entry<URLSpan, SpanInfo> entry: currentUrlSpansMap.entrySet()) {
			SpanInfo prevSpanInfo = mPreviousCustomUrlSpansMap.get(entry.getKey());
			if (prevSpanInfo == null)
				continue;
			if (prevSpanInfo.text.equals(entry.getValue().text))
				continue;
			removeSpans.add(entry.getKey());
			mSpanHolder.removeUrlSpan(prevSpanInfo.text, prevSpanInfo.start, prevSpanInfo.end);
			if (addingContent != null && addingContent.equals(entry.getValue().text))
				removeText.add(false);
			else
				removeText.add(true);
		}

		if (removeSpans.isEmpty())
			return false;

		mIgnoreHistory = true;
		for (int i = 0; i < removeSpans.size(); i++) {
			int start = text.getSpanStart(removeSpans.get(i));
			int end = text.getSpanEnd(removeSpans.get(i));
			if (removeText.get(i)) {
				setSelection(start, start);
				text.delete(start, end);
			} else {
				setSelection(end, end);	// keep the text, only move the cursor to its end
			}
		}
		mIgnoreHistory = false;
		return true;
	}

	/**
	 * Toggles the style on the selection in the holder, reapplies all holder spans and links,
	 * records a step only for a non-empty selection, and returns whether the selection now has the
	 * style.
	 */
	private boolean setFormat(int type) {
		mSpanHolder.applySpan(type, getSelectionStart(), getSelectionEnd(), "");
		mSpanHolder.applySpans(getText(), this);
		applyStyles();
		if (getSelectionStart() != getSelectionEnd())
			historyAction(getText(), EditAction.FORMAT, true);
		return mSpanHolder.isFormatStatus(getSelectionStart(), getSelectionEnd(), type);
	}

	/**
	 * span may be null only on the SpanHolder path; the other path reads every flag from it.
	 */
	void applyButtonsStatus(SpanModification span) {
		if (isAlternativeSpanControl()) {
			if (mSpanHolder == null)
				return;
			int start = getSelectionStart();
			int end = getSelectionEnd();
			mBoldStatus = mSpanHolder.isFormatStatus(start, end, SpanModification.STYLE_BOLD);
			mItalicStatus = mSpanHolder.isFormatStatus(start, end, SpanModification.STYLE_ITALIC);
			mUnderlineStatus = mSpanHolder.isFormatStatus(start, end, SpanModification.STYLE_UNDERLINE);
			mStrikeStatus = mSpanHolder.isFormatStatus(start, end, SpanModification.STYLE_STRIKETHROUGH);
			if (mEditorListener != null && mEditorListener.get() != null) {
				mEditorListener.get().onBoldStyleSet(isBoldPressed());
				mEditorListener.get().onItalicStyleSet(isItalicPressed());
				mEditorListener.get().onUnderlineStyleSet(isUnderlinePressed());
				mEditorListener.get().onStrikeStyleSet(isStrikePressed());
			}
		} else {
			mBoldStatus = span.isBoldStatus(mDelayedSpans);
			mItalicStatus = span.isItalicStatus(mDelayedSpans);
			mUnderlineStatus = span.isUnderlineStatus(mDelayedSpans);
			mStrikeStatus = span.isStrikethroughStatus(mDelayedSpans);
			if (mEditorListener != null && mEditorListener.get() != null) {
				mEditorListener.get().onBoldStyleSet(isBoldPressed());
				mEditorListener.get().onItalicStyleSet(isItalicPressed());
				mEditorListener.get().onUnderlineStyleSet(isUnderlinePressed());
				mEditorListener.get().onStrikeStyleSet(isStrikePressed());
			}
		}
	}

	/**
	 * Normalizes style spans in the range: drops empty, detached or whitespace-only spans and
	 * plain URL spans whose text is neither the href nor a custom link, and resets the flags of
	 * the rest.
	 */
	private void purgeSpans(Editable s, int start, int end, EditAction action) {
		if (action != EditAction.NONE) {
			if (mLastPurgeSpansAction == action)
				return;
		}
		Object[] spans = s.getSpans(start, end, Object.class);

		for (Object span: spans) {
			int spanFlags = s.getSpanFlags(span);

			if ((spanFlags & Spanned.SPAN_COMPOSING) != 0)
				continue;

			SpanTypeCast spanStyleRes = new SpanTypeCast(span, spanFlags);
			if (!spanStyleRes.isStyleClass())
				continue;
			int spanStart = s.getSpanStart(span);
			int spanEnd = s.getSpanEnd(span);
			if (spanStart == spanEnd) {
				s.removeSpan(span);
			} else
			if (spanStart == -1 || spanEnd == -1) {
				s.removeSpan(span);
			} else {
				String url = getText().toString().substring(spanStart, spanEnd).trim();
				if (url.isEmpty()) {
					s.removeSpan(span);
				} else
				if (spanStyleRes.getClassStyleUrl() != null &&
						!isCustomUrl(url, spanStyleRes.getClassStyleUrl().getURL()) &&
						!url.equals(spanStyleRes.getClassStyleUrl().getURL())) {
					s.removeSpan(span);
				} else
				if (spanStyleRes.getClassStyleUrl() == null &&
					spanStyleRes.getClassStyleImage() == null) {
					String spanText = s.toString().substring(spanStart, spanEnd);
					int textLength = spanText.length();
					int spacePosition = spanText.lastIndexOf(" ");
					// A single trailing space is trimmed from plain styles: bold over "word " now
					// ends before the space.
					if (textLength > 1 && spacePosition == textLength - 1)
						spanEnd--;
					// Plain styles are inclusive at both ends, so typing at their edges extends
					// them; links and images are exclusive, so typing next to them does not.
					s.setSpan(span, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				} else
					s.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// NONE resets the guard, so the next CLICK or REMOVE purge runs again.
		mLastPurgeSpansAction = action;
	}

	/**
	 * Merges same-kind spans in the range: the first span with overlaps grows to their union and
	 * the overlaps are removed, repeating with a fresh span list until none overlap.
	 */
	private void removeOverlappedSpans(int start, int end) {
		Spannable s = getText();
		ArrayList<Object> overlapping = new ArrayList<Object>();

		do {
			overlapping.clear();
			Object[] spans = s.getSpans(start, end, Object.class);

			for (Object span: spans) {
				if ((s.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0)
					continue;

				SpanTypeCast styleResult = new SpanTypeCast(span, s.getSpanFlags(span));
				if (!styleResult.isStyleClass())
					continue;

				overlapping = getOverlappedSpans(styleResult, span, spans, s);
				if (overlapping.isEmpty())
					continue;

				int newStart = s.getSpanStart(span);
				int newEnd = s.getSpanEnd(span);

				for (Object plugin: overlapping) {
					newStart = Math.min(s.getSpanStart(plugin), newStart);
					newEnd = Math.max(s.getSpanEnd(plugin), newEnd);
					s.removeSpan(plugin);
				}

				if (newStart < 0 || newEnd < 0) {
					// Unbalanced span: don't set it anymore, just remove it
					s.removeSpan(span);
				} else
					s.setSpan(span, newStart, newEnd, s.getSpanFlags(span));
				break;
			}
		} while (!overlapping.isEmpty());
	}

	/**
	 * Unlike StringSpans, bounds here are inclusive, so touching spans count: 2..6 and 6..9 merge
	 * into 2..9; kinds are matched by SpanTypeCast.isFullMatch.
	 */
	private ArrayList<Object> getOverlappedSpans(SpanTypeCast styleSpan, Object startSpan, Object[] spans, Spannable s) {
		ArrayList<Object> overlapping = new ArrayList<Object>();

		for (Object span: spans) {
			if (span.hashCode() ==  startSpan.hashCode())
				continue;

			if (!styleSpan.isFullMatch(span, s.getSpanFlags(span)))
				continue;

			if ((s.getSpanStart(span) >= s.getSpanStart(startSpan) &&
				 s.getSpanStart(span) <= s.getSpanEnd(startSpan)))
				overlapping.add(span);
			else
			if ((s.getSpanEnd(span) >= s.getSpanStart(startSpan) &&
				 s.getSpanEnd(span) <= s.getSpanEnd(startSpan)))
				overlapping.add(span);
		}
		return overlapping;
	}

	private void historyAction(Editable s, EditAction action, boolean forceSave) {
		if (action == EditAction.NONE || mIgnoreHistory)
			return;
		// FORMAT always makes a step, as does any change of action kind; repeated INSERT or REMOVE
		// make one only at a word end.
		if (action == EditAction.FORMAT) {
			mEditHistory.makeStep(s, getSelectionStart(), getSelectionEnd(), forceSave);
		} else
		if (mLastActionEdit != action) {
			mEditHistory.makeStep(s, getSelectionStart(), getSelectionEnd(), forceSave);
		} else
		if (action == EditAction.INSERT || action == EditAction.REMOVE) {
			// From beforeTextChanged the cursor is still before the new character, so in "hi x"
			// the step comes with the "x" typed after the space, and each word becomes one undo
			// unit.
			if (isWordEnd(s.toString(), getSelectionStart()))
				mEditHistory.makeStep(s, getSelectionStart(), getSelectionEnd(), forceSave);
		}
		undoRedoStatusChanged(s.toString().isEmpty());
		// Updated only when the early return was not taken, so ignored or NONE calls leave the
		// merge state unchanged.
		mLastActionEdit = action;
	}

	private void restoreTextFromHistory(EditStep previousStep) {
		if (isAlternativeSpanControl())
			mSpanHolder.clear();
		mPreviousCharsCount = 0;	// Make the next span restoring as a first time history operation
		setText(previousStep.text);
		setSelection(previousStep.selectionStart, previousStep.selectionEnd);
	}

	private boolean isWordEnd(String text, int cursor) {
		// Cursor 0 has no previous character and never counts as a word end.
		if (cursor > 0) {
			String previousChar = text.substring(cursor - 1, cursor);
			if (previousChar.equals(" ") || previousChar.equals("\n"))
				return true;	// Word is entered
		}
		return false;
	}

	/**
	 * Adds each pending edit from SpanModification unless one for the same span hashCode is
	 * already queued.
	 */
	private void setEditSpan(SpanModification span) {
		for (SpanEdit editSpan: span.getEditableSpan()) {
			if (!spanInList(editSpan.span.hashCode()))
				mEditableSpans.add(editSpan);
		}
	}

	private boolean spanInList(int hashCode) {
		for (SpanEdit span: mEditableSpans) {
			if (span.span.hashCode() == hashCode)
				return true;
		}
		return false;
	}

	private void updateEditableSpans() {
		if (mPreviousCharsCount == length())	// Text length unchanged:
			return;								// nothing to update
		if (mEditableSpans.isEmpty())
			return;
		// Iterates backwards so that removing finished edits does not skip entries.
		for (int i = mEditableSpans.size() - 1; i >= 0; i--) {
			if (updateEditableSpan(mEditableSpans.get(i)))
				mEditableSpans.remove(i);
		}
	}

	/**
	 * Returns true when the edit is done or obsolete and can be dropped, false to keep it pending.
	 */
	private boolean updateEditableSpan(SpanEdit spanEdit) {
		if (spanEdit == null || spanEdit.action == SpanEdit.NONE || spanEdit.span == null)
			return true;
		Spannable s = getText();
		if (!isSpanExists(s, spanEdit.span)) {	// The span has been removed, nothing to apply
			return true;
		}
		switch (spanEdit.action) {
		case SpanEdit.BREAK_AT:
			// BREAK_AT ends the span at the index, clamped to length minus one, with the start
			// pulled in so it never passes the end: index 8 in a 6-character text ends the span at
			// 5.
			int spanEnd = Math.min(spanEdit.index, length() - 1);
			int spanStart = Math.min(s.getSpanStart(spanEdit.span), spanEnd);
			s.setSpan(spanEdit.span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return true;
		case SpanEdit.MOVE_TO:
			// MOVE_TO places a one-character span at the index and waits until the text reaches
			// it: index 4 needs at least 5 characters.
			if (length() < spanEdit.index + 1)
				return false;	// Not enough text yet, keep the edit pending
			s.setSpan(spanEdit.span, spanEdit.index, spanEdit.index + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			return true;
		}
		return true;
	}

	private boolean isSpanExists(Spannable text, Object span) {
		Object spans[] = text.getSpans(0, length(), Object.class);
		for (Object textSpan: spans) {
			// Compared by identity, so an equal but different span object does not count.
			if (textSpan == span)
				return true;
		}
		return false;
	}

	private void correctSelectionForImages() {
		// Extend the selection so that it covers whole image spans
		if (getSelectionStart() == getSelectionEnd())
			return;
		Spannable s = getText();
		ImageSpan[] spans = s.getSpans(getSelectionStart(), getSelectionEnd(), ImageSpan.class);
		int newSelectionStart = getSelectionStart();
		int newSelectionEnd = getSelectionEnd();
		for (ImageSpan span: spans) {
			newSelectionStart = Math.min(s.getSpanStart(span), newSelectionStart);
			newSelectionEnd = Math.max(s.getSpanEnd(span), newSelectionEnd);
		}
		setSelection(newSelectionStart, newSelectionEnd);
	}

	/**
	 * Style spans that start or end strictly inside an image span are stretched to the image's
	 * edge and take the image's flags, then emoticons are rebuilt.
	 */
	private void updateImageSpanChanges() {
		Spannable s = getText();
		ImageSpan[] images = s.getSpans(0, length(), ImageSpan.class);
		Object[] spans = s.getSpans(0, length(), Object.class);
		for (ImageSpan image: images) {
			int start = s.getSpanStart(image);
			int end = s.getSpanEnd(image);
			for (Object span: spans) {
				SpanTypeCast spanStyleRes = new SpanTypeCast(span, s.getSpanFlags(span));
				if (!spanStyleRes.isStyleClass() || spanStyleRes.getClassStyleImage() != null)
					continue;
				if (s.getSpanStart(span) > start && s.getSpanStart(span) < end)
					s.setSpan(span, start, s.getSpanEnd(span), s.getSpanFlags(image));
				else
				if (s.getSpanEnd(span) > start && s.getSpanEnd(span) < end)
					s.setSpan(span, s.getSpanStart(span), end, s.getSpanFlags(image));
			}
		}
		SpanModification span = new SpanModification(this);
		span.emoticonify(mSmilesMatcher);
	}

	void addEmoticons() {
		SpanModification span = new SpanModification(this);
		span.emoticonify(mSmilesMatcher);
	}

	private void addLinks() {
		if (isAlternativeSpanControl()) {
			SpanModification span = new SpanModification(this);
			int limit = 0;
			// SpanHolder path: each match is linked with its own text as the href, and the loop
			// stops after MAX_LINKS, so at most 51 links are made.
			Matcher matcher = mUrlMatcher.reset(getText());
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				span.applyStyleForRange(SpanModification.STYLE_URL, start, end, matcher.group(0));
				if (++limit > MAX_LINKS)
					return;
			}
		} else {
			// In-place path: every URLSpan is removed and plain URLs are re-linked, then
			// restoreCustomUrlSpans reinstates the custom links whose placeholders survived.
			Spannable s = getText();
			URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
			for (int i = spans.length - 1; i >= 0; i--) {
				s.removeSpan(spans[i]);	// Remove old URL spans
			}
			SpanModification span = new SpanModification(this);
			int limit = 0;
			Matcher matcher = mUrlMatcher.reset(getText());
			while (matcher.find()) {
				span.applyStyleForRange(SpanModification.STYLE_URL, matcher.start(), matcher.end(), matcher.group(0));
				if (++limit > MAX_LINKS)
					break;
			}
			restoreCustomUrlSpans();
		}
	}

	private boolean getFormatStatusWithHistory(boolean spanStatus, boolean prevStatus) {
		// A step is made when the status changed and either a range is selected or the style was
		// turned off; turning a style on at a bare cursor only queues a delayed style and makes no
		// step.
		if (spanStatus != prevStatus && (getSelectionStart() != getSelectionEnd() || !spanStatus))
			historyAction(getText(), EditAction.FORMAT, true);	// Make step
		return spanStatus;
	}

	/**
	 * Runs before the text changes and returns true if any style span was removed, which makes
	 * afterTextChanged refresh the buttons.
	 */
	private boolean removeSpansFix(Editable editText, int start, int count, int after) {
		Object spans[] = editText.getSpans(start,  start + count, Object.class);
		boolean needHistoryCorrection = false;
		for (Object span: spans) {
			int spanFlags = editText.getSpanFlags(span);
			if ((spanFlags & Spanned.SPAN_COMPOSING) != 0)
				continue;
			SpanTypeCast spanStyleRes = new SpanTypeCast(span, editText.getSpanFlags(span));
			if (!spanStyleRes.isStyleClass())
				continue;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Below API 14, a style span exactly covering the replaced range is removed.
				if (editText.getSpanStart(span) == start &&
					editText.getSpanEnd(span) == start + count) {
					editText.removeSpan(span);
					needHistoryCorrection = true;
				}
			} else {
				// From API 14, only for pure deletions: a span starting after start and ending at
				// the deletion end is removed; deleting 3..8 removes bold 5..8 but keeps bold
				// 3..8.
				if (after == 0 &&
					editText.getSpanStart(span) > start &&
					editText.getSpanEnd(span) == start + count) {
						editText.removeSpan(span);
						needHistoryCorrection = true;
					}
			}
		}
		return needHistoryCorrection;
	}

	private void removeComposingInputMethod() {
		// The composing span is removed only below API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}
		Object o = getComposingSpan(getText());
		if (o != null)
			getText().removeSpan(o);
	}

	/**
	 * With nothing pending, saved spans are reapplied instead; otherwise each delayed span
	 * starting inside the inserted range is stretched to its end and remembered, as a delayed bold
	 * at 5 with text typed at 5..6 becomes bold 5..6.
	 */
	private void applyDelayedSpans(Editable editText, int start, int end) {
		if (mDelayedSpans.isEmpty()) {
			applySavedComposingSpans(editText, start, end);
			return;
		}
		Object o = getComposingSpan(editText);
		mComposingStart = -1;
		if (o != null)
			mComposingStart = editText.getSpanStart(o);
		mSavedComposingSpans.clear();
		for (Span spanObj: mDelayedSpans.getSpans()) {
			if (spanObj.start >= start &&
				spanObj.start + 1 <= end) {
				editText.setSpan(spanObj.span, spanObj.start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				mSavedComposingSpans.add(spanObj.span);
			}
		}
		mDelayedSpans.clean();
	}

	/**
	 * Found by comparing the class name string, and returns the first match; text length is taken
	 * from the editor, not from s.
	 */
	private Object getComposingSpan(Editable s) {
		int textLength = length();
		Object objects[] = s.getSpans(0, textLength, Object.class);
		for (Object span: objects) {
			if (span.getClass().toString().equals("class android.view.inputmethod.ComposingText"))
				return span;
		}
		return null;
	}

	private void applySavedComposingSpans(Editable editable, int start, int end) {
		// Only below Jelly Bean; the saved spans cover the new range again, and the list is
		// cleared after this pass when the composing start moved since the last call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			return;
		// Restore the saved composing spans over the edited range;
		// they are dropped once the composing region moves
		boolean purgeFlag = false;
		Object o = getComposingSpan(editable);
		int composingStart = -1;
		if (o != null)
			composingStart = editable.getSpanStart(o);
		if (composingStart != mComposingStart) {
			mComposingStart = composingStart;
			purgeFlag = true;
		}
		for (Object spanObj: mSavedComposingSpans) {
			editable.setSpan(spanObj, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if (purgeFlag)
			mSavedComposingSpans.clear();
	}

}
