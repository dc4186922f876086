/*
 * Wraps a single Editor child in a vertical-free LinearLayout and exposes it through delegating
 * methods for inserting text, contacts, smileys and quotes, for formatting buttons, and for undo
 * and redo. Saved state goes out through EditTextViewState and comes back through restoreState,
 * which rebuilds spans and history on the editor. getRecordElements turns the editor's text and
 * spans into a flat list of RecordFormatElement records. It does this by walking one shared
 * StepPosition through putNextElements, putTextElements, putFormatElements,
 * setNextElementsPosition and adjustElementSpansToOffset, which read and move its previous, start,
 * next and skipStep fields in a fixed order each step.
 */
package com.belmedex.client.views.vedittext;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.belmedex.client.R;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.views.vedittext.Editor.SpanObject;
import com.belmedex.client.views.vedittext.Editor.StringSpans;

import java.util.ArrayList;
import java.util.HashMap;

public class VEditTextView extends LinearLayout {

    // EDITABLE SPAN FLAGS
    public static final int EDITABLE_SPAN_FLAG = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
    public static final int UNEDITABLE_SPAN_FLAG = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

    // TYPE OF RECORD
    private static final int RECORD_TYPE_TEXT = 1;
    private static final int RECORD_TYPE_LINE_BREAK = 2;
    private static final int RECORD_TYPE_EMOTICON = 3;
    private static final int RECORD_TYPE_FORMAT = 4;
    private static final int RECORD_TYPE_HREF = 5;
    private static final int RECORD_TYPE_CONTACT = 6;
    private static final int RECORD_TYPE_ADDRESS = 7;

    // RECORD SUBCODES
    private static final int RECORD_SUBCODE_START = 1;
    private static final int RECORD_SUBCODE_END = 2;

    // RECORD FORMATS
    private static final int RECORD_FORMAT_BOLD = 1;
    private static final int RECORD_FORMAT_ITALIC = 2;
    private static final int RECORD_FORMAT_UNDERLINE = 3;
    private static final int RECORD_FORMAT_STRIKE = 4;

    public static final int MAX_UNDO_STEPS = 5;
    public static final int MAX_REDO_STEPS = 5;

    // span type -> record format
    private static HashMap<Integer, Integer> mSpanToRecordFormat = new HashMap<Integer, Integer>();

    static {
        // Only these four span styles have a record format, and putFormatElements looks up every
        // span that is neither a URL nor an emoticon in this map.
        mSpanToRecordFormat.put(SpanModification.STYLE_BOLD, RECORD_FORMAT_BOLD);
        mSpanToRecordFormat.put(SpanModification.STYLE_ITALIC, RECORD_FORMAT_ITALIC);
        mSpanToRecordFormat.put(SpanModification.STYLE_UNDERLINE, RECORD_FORMAT_UNDERLINE);
        mSpanToRecordFormat.put(SpanModification.STYLE_STRIKETHROUGH, RECORD_FORMAT_STRIKE);
    }

    /**
     * Handed straight to the editor by setOnStateListener; this class never invokes it itself.
     */
    public interface OnStateListener {
        void onUndoEnabled(boolean enabled);

        void onRedoEnabled(boolean enabled);

        void onBoldStyleSet(boolean enabled);

        void onItalicStyleSet(boolean enabled);

        void onUnderlineStyleSet(boolean enabled);

        void onStrikeStyleSet(boolean enabled);

        void onTextChanged(String value);

        void onFocusChanged(boolean hasFocus);

        void onEditorClick();

    }

    enum EditAction {
        NONE,
        CLICK,
        INSERT,
        REMOVE,
        FOCUS,
        FORMAT
    }


    private static final String TAG = "EDITOR";
    /**
     * Created in init by every constructor, so it is set once any constructor returns.
     */
    public Editor mEditor;

    public VEditTextView(Context context) {
        super(context);
        init(context, null);
    }

    public VEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(11)
    public VEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public VEditTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attr) {
        // The XML attributes are passed to the inner editor rather than only to the layout, so
        // attributes declared on this view style the text field.
        mEditor = new Editor(context, attr);
        LayoutParams lp = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mEditor.setLayoutParams(lp);
        mEditor.setHorizontallyScrolling(false);
        mEditor.setFocusableInTouchMode(true);
        mEditor.setGravity(Gravity.TOP);
        mEditor.setEms(10);
        // NO_EXTRACT_UI keeps the keyboard from opening its full-screen extract editor in
        // landscape.
        mEditor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // MULTI_LINE together with setHorizontallyScrolling(false) above makes long text wrap and
        // lets Enter add lines.
        mEditor.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        );

        // The single-argument setTextAppearance exists only from API 23 (M), so older devices use
        // the Context overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            mEditor.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        } else {
            mEditor.setTextAppearance(android.R.style.TextAppearance_Medium);
        }
        addView(mEditor);
    }

    /**
     * insert BelmeDex contact url into text.
     *
     * @param vid     - string with BelmedexID data
     * @param display - display name of contact, that we must insert
     */
    public void insertBelmeDexContact(String vid, String display) {
        // When Utils.checkString rejects vid, the call does nothing.
        if (Utils.checkString(vid)) {
            VID mVID = VID.fromString(vid);
            // The link target is the contact URL built from the VID parts, and the display name
            // becomes the visible link text.
            String url = makeContactUrl(mVID);
            mEditor.insertUrl(display, url);
        }
    }

    /**
     * insert smiley into text.
     *
     * @param smiley - smiley text to insert
     */
    public boolean insertSmiley(String smiley) {
        if (Utils.checkString(smiley)) {
            insertText(smiley);
            return true;
        }
        return false;
    }

    public void insertPhoneContact(Utils.PhoneContactInfo info) {

        if (info != null && info.mNumbers != null && !info.mNumbers.isEmpty()) {
            // Only the first number is used; for the name "Ann" and the number "123", the inserted
            // text is "Ann [123] ", and the trailing space keeps the next typed text apart.
            String s = info.mDisplayName + " " + "[" + info.mNumbers.get(0).mNumber + "]" + " ";
            insertText(s);
        }
    }

    public void insertText(String text) {
        mEditor.insertText(text);
    }


    /**
     * insert a quote of a message at the cursor position, framed by separators.
     *
     * @param text         - CharSequence text possible with styles from message
     * @param prevTime     - time of message that we quoted and must insert into edit text
     * @param contactName  - name of contact that we must quote
     * @param contactVipId - vipID of contact, that we must quote
     */
    public void insertQuote(CharSequence text, String prevTime, String contactName, VID contactVipId) {
        // A null contact name leaves the text untouched.
        if (contactName == null) return;

        // getText() clears the IME composing region first, so the split at the cursor below works
        // on settled text.
        Editable contentEditor = getText();

        // Отрезаем текст слева от позиции курсора в поле ввода.
        CharSequence before = contentEditor.subSequence(0, mEditor.getSelectionStart());
        // Отрезаем текст справа от позиции курсора в поле ввода
        CharSequence after = contentEditor.subSequence(mEditor.getSelectionStart(), mEditor.length());

        // Разделитель сверху; если перед цитатой есть текст, сначала перевод строки
        String separator_head = before.toString().isEmpty() ? "==================\n" : "\n" + "==================\n";
        // Разделитель снизу; если после цитаты нет текста, в конце перевод строки
        String separator_foot = after.toString().isEmpty() ? "\n==================" + "\n" : "\n==================";

        // With a prevTime of "10:15", this yields a leading space, the quote-wrote string
        // resource, then " [10:15]: ".
        String head = String.format(" %s [%s]: ", this.getContext().getString(R.string.menu_quote_wrote), prevTime);

        // The contact name becomes a link to the contact URL, so getRecordElements later reads it
        // back as a contact record.
        SpannableStringBuilder builder = new SpannableStringBuilder(contactName);
        String belmedexLink = makeContactUrl(contactVipId);
        builder.setSpan(new URLSpan(belmedexLink), 0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The order is text before the cursor, top separator, linked name, head, quoted text,
        // bottom separator, then text after the cursor; with nothing before or after, the result
        // is a separator line, then "Name <wrote> [time]: text", then a separator line and a
        // newline.
        CharSequence output = TextUtils.concat(before, separator_head, builder, head, text, separator_foot, after);
        // The whole text is replaced with cut=false, so undo history is kept and the cursor lands
        // at the very end, not just after the quote.
        setText(output, false);
    }


    /**
     * The cursor goes to the end and the style buttons are refreshed from the new selection; a cut
     * of true also wipes undo history, and emoticon spans are added last, on the final text.
     */
    public void setText(CharSequence text, boolean cut) {
        // clear
        mEditor.clearText();
        mEditor.setText(text);
        mEditor.setSelection(text.length(), text.length());
        mEditor.applyButtonsStatus(new SpanModification(mEditor));
        if (cut) mEditor.clearHistory();
        mEditor.addEmoticons();
    }

    public Editable getText() {
        mEditor.clearComposingText();
        return mEditor.getText();
    }

    public boolean isEmpty() {
        // Unlike getText(), this reads the editor directly and leaves any composing region in
        // place.
        Editable e = mEditor.getText();
        return e.length() == 0;
    }

    public void setOnStateListener(OnStateListener listener) {
        mEditor.setOnStateListener(listener);
    }

    public EditTextViewState getState() {
        return new EditTextViewState(this);
    }

    public void restoreState(EditTextViewState state) {
        // History backup and its enabled flag are applied before the text is rebuilt from plain
        // text and saved spans, then selection and styles follow.
        if (state == null) return;
        mEditor.setUndoRedoFromBackup(state.getHistoryBackup());
        mEditor.setHistoryEnabled(state.isHistoryEnabled());
        CharSequence text = mEditor.makeSpanElements(getContext(), state.getText(), state.getSpans(), state.getStartSelection(), state.getEndSelection());
        mEditor.setText(text);
        mEditor.setSelection(state.getStartSelection(), state.getEndSelection());
        mEditor.applyStyles();
        // With no backup, or an empty one, the history is cleared after the text has been set.
        if (state.getHistoryBackup() == null || state.getHistoryBackup().getHistory().isEmpty()) {
            mEditor.clearHistory();
        }
    }

    public void undo() {
        mEditor.undo();
    }

    public void redo() {
        mEditor.redo();
    }

    public boolean isUndoAvailable() {
        return mEditor.isUndoAvailable();
    }

    public boolean isRedoAvailable() {
        return mEditor.isRedoAvailable();
    }

    public void setHistoryEnabled(boolean enabled) {
        mEditor.setHistoryEnabled(enabled);
    }

    public boolean isHistoryEnabled() {
        return mEditor.isHistoryEnabled();
    }

    public boolean isHistoryEmpty() {
        return mEditor.isHistoryEmpty();
    }

    /**
     * The loop moves position.start from one span boundary to the next, from 0 up to the text
     * length; for example, "ab" in bold over 0–2 gives a bold START format record, then TEXT "ab",
     * then a bold END record.
     */
    public ArrayList<RecordFormatElement> getRecordElements() {
        ArrayList<RecordFormatElement> list = new ArrayList<RecordFormatElement>();
        // Without an editor, the result is an empty list.
        if (mEditor == null) return list;
        StepPosition position = new StepPosition();
        StringSpans ss = mEditor.getStringSpans();
        // The <= bound lets spans that end at the very end of the text still produce their END
        // records.
        while (position.start <= ss.text.length()) {
            putNextElements(position, ss, list);
            // After a link or emoticon is consumed, previous jumps past it as well, so its text is
            // not emitted again as plain text on the next step.
            if ((position.skipStep)) {
                position.start = position.next;
                position.previous = position.next;
            } else {
                position.previous = position.start;
                position.start = position.next;
            }
            position.skipStep = false;
            position.next = 0;
        }
        return list;
    }

    public void requestEditorFocus() {
        mEditor.requestFocus();
    }

    public void clearEditorFocus() {
        mEditor.clearFocus();
    }

    public void setEditorBackgroundColor(int color) {
        mEditor.setBackgroundColor(color);
    }

    public void setHint(String hint) {
        mEditor.setHint(hint);
    }

    public void setTypeface(Typeface tf) {
        if (mEditor != null) {
            mEditor.setTypeface(tf);
        }
    }

    public void updateButtonsStatus() {
        mEditor.applyButtonsStatus(new SpanModification(mEditor));
    }

    public void pressBoldButton() {
        mEditor.pressBoldButton();
    }

    public void pressItalicButton() {
        mEditor.pressItalicButton();
    }

    public void pressUnderlineButton() {
        mEditor.pressUnderlineButton();
    }

    public void pressStrikeButton() {
        mEditor.pressStrikeButton();
    }

    public void pressBackspace() {
        mEditor.pressBackspace();
    }

    public void setEditorMinMaxLines(int min, int max) {
        mEditor.setMinLines(min);
        mEditor.setMaxLines(max);
    }

    public void setTextSize(int size) {
        mEditor.setTextSize(size);
    }

    public void setEditorMaxHeight(int maxHeight) {
        mEditor.setMaxHeight(maxHeight);
    }

    public final View getTextView() {
        return mEditor;
    }

    @SuppressLint("NewApi")
    public void processText(Intent data) {

        // EXTRA_PROCESS_TEXT is the text returned by a text-processing activity
        // (ACTION_PROCESS_TEXT, API 23+), hence the NewApi suppression.
        CharSequence text = data.getStringExtra(Intent.EXTRA_PROCESS_TEXT);

        if (text != null) {

            // The returned text replaces the current selection through the editor.
            mEditor.replaceSelection(text.toString());
        }
    }

    // process next piece of text into RecordFormatElement array.
    private void putNextElements(StepPosition position, StringSpans ss, ArrayList<RecordFormatElement> array) {

        // take text piece
        putTextElements(position, ss, array);

        // take format piece
        putFormatElements(position, ss, array);

        // correct offset before processing next step
        if (position.start == ss.text.length()) {
            // At the end of the text, next is pushed one past the length, which ends the loop in
            // getRecordElements.
            position.next = position.start + 1;
        }

        // A positive next means a link or emoticon, or the end case, already fixed the jump
        // target; otherwise the nearest boundary is searched.
        if (position.next > 0) {
            adjustElementSpansToOffset(position, ss);
        } else {
            setNextElementsPosition(position, ss);
        }
    }

    // save plain text as a chain elements-records, processing line breaks.
    // one line has line break on the end.
    private void putTextElements(StepPosition position, StringSpans ss, ArrayList<RecordFormatElement> array) {

        // if don't have text piece between position.previous and position.start - return
        if (position.start - position.previous <= 0) return;

        // The text runs from the previous boundary up to the current one; for "a\n\nb" this gives
        // TEXT "a", two LINE_BREAK records (an empty line gives no text record), then TEXT "b".
        String foldText = ss.text.substring(position.previous, position.start);
        String newText;
        while (true) {
            int lineBreakPosition = foldText.indexOf("\n", 0);
            if (lineBreakPosition == -1 || foldText.isEmpty()) {
                newText = foldText;
                break;
            } else {
                // if don't have empty string - put regular text record into record's array
                if (lineBreakPosition > 0) {
                    array.add(new RecordFormatElement(RECORD_TYPE_TEXT, 0, 0, foldText.substring(0, lineBreakPosition), "", ""));
                }
                //remove one line from foldText
                foldText = new StringBuilder(foldText).delete(0, lineBreakPosition + 1).toString();
                // save line break record
                array.add(new RecordFormatElement(RECORD_TYPE_LINE_BREAK, 0, 0, "", "", ""));
            }
        }
        // place possible tail text after foldText processed with char '\n'
        if (!newText.isEmpty())
            array.add(new RecordFormatElement(RECORD_TYPE_TEXT, 0, 0, newText, "", ""));
    }

    // place format elements into array.
    // each span boundary at the current position becomes a separate RecordFormatElement.
    private void putFormatElements(StepPosition position, StringSpans ss, ArrayList<RecordFormatElement> array) {
        // Each span whose end or start sits at the current position yields at most one record, and
        // the end check comes first.
        for (SpanObject spanObj : ss.spans) {
            int recCd;
            if (spanObj.end == position.start) {
                recCd = RECORD_SUBCODE_END;
            } else if (spanObj.start == position.start) {
                recCd = RECORD_SUBCODE_START;
            } else continue;

            // url span (contact or link)
            if (spanObj.type == SpanModification.STYLE_URL) {
                //if we are in the end of the contact, do nothing
                if (recCd == RECORD_SUBCODE_END) continue;
                // Jumping next to the link end, with skipStep set, stops the link text from being
                // emitted as plain text too.
                position.next = spanObj.end;
                position.skipStep = true;
                String text = ss.text.substring(spanObj.start, spanObj.end);
                // When the editor's matcher finds a match in the URL, the link is treated as a
                // contact and its login value becomes the vid.
                if (mEditor.mBelmedexIdMatcher.reset(spanObj.url).find()) {
                    //vid is present
                    int start = spanObj.url.indexOf("&login=");
                    if (start == -1) {
                        Log.e(TAG, "bad vid url: " + spanObj.url);
                        // A contact URL without a login parameter is logged and produces no
                        // record.
                        continue;
                    }
                    start += 7;
                    int stop = spanObj.url.indexOf("&", start);
                    if (stop == -1) {
                        Log.e(TAG, "bad vid url: " + spanObj.url);
                    } else {
                        String vid = spanObj.url.substring(start, stop);
                        array.add(new RecordFormatElement(RECORD_TYPE_CONTACT, 0, 0, text, "", vid));
                    }
                } else {
                    // Any other link keeps its visible text and its target URL in separate fields.
                    array.add(new RecordFormatElement(RECORD_TYPE_HREF, 0, 0, text, spanObj.url, ""));
                }
            // emoticon span
            } else if (spanObj.type == SpanModification.STYLE_EMOTICON) {
                // Emoticons are handled like links: emitted once at their start, with their text
                // skipped afterwards.
                if (recCd == RECORD_SUBCODE_END) continue;
                position.next = spanObj.end;
                position.skipStep = true;
                String text = ss.text.substring(spanObj.start, spanObj.end);
                array.add(new RecordFormatElement(RECORD_TYPE_EMOTICON, 0, 0, text, "", ""));
            } else {
                // put format record to array
                array.add(new RecordFormatElement(RECORD_TYPE_FORMAT, mSpanToRecordFormat.get(spanObj.type), recCd, "", "", ""));
            }
        }
    }

    private void setNextElementsPosition(StepPosition position, StringSpans ss) {
        // The next boundary is the nearest span start or end strictly after the current position,
        // capped at the text length; from 0, with spans 2–5 and 3–8 in a text of length 10, it is
        // 2.
        position.next = ss.text.length();
        for (SpanObject spanObj : ss.spans) {
            if (spanObj.start > position.start && spanObj.start <= position.next)
                position.next = spanObj.start;
            if (spanObj.end > position.start && spanObj.end <= position.next)
                position.next = spanObj.end;
        }
    }

    private void adjustElementSpansToOffset(StepPosition position, StringSpans ss) {
        for (SpanObject spanObj : ss.spans) {
            // A span that starts here but would end inside the link or emoticon being skipped is
            // stretched to its end; for example, bold 4–6 inside a link 4–9 gets an end of 9, so
            // its END record still appears after the link.
            if (spanObj.start >= position.start && spanObj.end < position.next)
                spanObj.end = position.next;
        }
    }

    private String makeContactUrl(VID vipId) {
        // The login value sits between "&login=" and the next '&', which is the layout
        // putFormatElements parses back when reading contact links.
        return String.format("belmedex://localhost/contact?protocol=%s&login=%s&domain=%s&path=%s", vipId.getProtocol(), vipId.getLogin(), vipId.getDomain(), vipId.getPath());
    }
}
