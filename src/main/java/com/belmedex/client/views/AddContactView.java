/*
 * Drives a contact search-and-add form. The user types an identifier into mVid, and the search
 * button or the keyboard's search action hands it, with the answer field's text, to the
 * ViewListener. The add button hands over the identifier, the ask-authorization flag and the
 * authorization message. Results come back through VDataStore as a VAddContact, and bind maps its
 * result to the status panel, the nickname, the add section and the question/answer fields.
 * setViewListener must be called before any button is clicked, because both click handlers call
 * the listener without a null check; destroy unregisters from the store.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VAddContact;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.widgets.StatusPanel;

public class AddContactView extends LinearLayout implements VDataChangeListener {

    /**
     * onSearch receives the answer field's current text even when that field is hidden; onAdd
     * receives the message text whether or not authorization is requested.
     */
    public interface ViewListener {
        void onSearch(String what, String answer);
        void onAdd(String what, boolean includeMessage, String message);
    }

    private ViewGroup mAaddContainer;
    private TextView mAdd;
    private TextView mAuthMsg;
    private CheckBox mAskAuth;
    private EditText mAnswerView;
    private TextView mFoundDetails;
    private TextView mNickName;
    private TextView mQuestionView;
    private TextView mQuestion;
    private StatusPanel mResult;
    private LinearLayout mSearch;
    private EditText mVid;
    private ViewListener viewListener;

    public AddContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            mSearch = (LinearLayout) findViewById(R.id.addcontact_search);
            mVid = (EditText) findViewById(R.id.addcontact_vid);
            mResult = (StatusPanel) findViewById(R.id.addcontact_result);
            mAdd = (TextView) findViewById(R.id.addcontact_add);
            mNickName = (TextView) findViewById(R.id.addcontact_nickname);
            mAskAuth = (CheckBox) findViewById(R.id.addcontact_askauth);
            mAuthMsg = (TextView) findViewById(R.id.addcontact_authmsg);
            mAaddContainer = (ViewGroup) findViewById(R.id.addcontact_addcontainer);
            mAnswerView = (EditText) findViewById(R.id.answer_view);
            mQuestionView = (TextView) findViewById(R.id.question_view);
            // The question and answer fields start hidden and only appear for an ANSWER_REQUIRED
            // result.
            mAnswerView.setVisibility(GONE);
            mQuestionView.setVisibility(GONE);

            mSearch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The answer is read before the fields are hidden, so a typed answer goes out
                    // with this search; bind shows the fields again if the new result still
                    // requires an answer.
                    mResult.setProgress(R.string.searching);
                    viewListener.onSearch(mVid.getText().toString(), mAnswerView.getText().toString());
                    mQuestionView.setVisibility(GONE);
                    mAnswerView.setVisibility(GONE);
                }
            });
            mAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewListener.onAdd(mVid.getText().toString(), mAskAuth.isChecked(), mAuthMsg.getText().toString());
                }
            });
            mVid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent e) {
                    // Only the search action is consumed; returning false for other actions leaves
                    // them to the default editor handling.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH)) {
                        mSearch.performClick();
                        return true;
                    }
                    return false;
                }
            });

            mAskAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The message is editable only while the box is checked, but its text is still
                    // read on add either way.
                    mAuthMsg.setEnabled(isChecked);
                }
            });
            // Binding right after registering shows whatever VAddContact the store already holds;
            // a null object or result leaves the form as inflated.
            VDataStore.getInstance().setOnDataCacheListener(this);
            bind(VDataStore.getInstance().obtainObject(VAddContact.class));
        }

    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void destroy() {
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    public void onDataChange(Object notifier) {
        if (notifier instanceof VAddContact) {
            bind((VAddContact) notifier);
        }
    }

    private void bind(VAddContact data) {
        if ((data != null) && (data.result != null)) {
            // Every result except ANSWER_REQUIRED hides the question fields, so a question from an
            // earlier search does not linger.
            if (!VAddContact.FoundResult.ANSWER_REQUIRED.equals(data.result)) {

                mQuestionView.setVisibility(GONE);
                mAnswerView.setVisibility(GONE);
            }
            switch (data.result) {
                // The two error cases set only the status text and leave the add section's
                // visibility as it was.
                case ALREADY_IN_BLACKLIST:
                    mResult.setError(R.string.contact_in_blacklist);
                    break;
                case ALREADY_NOT_IN_LIST:
                    mResult.setError(R.string.contact_not_in_list);
                    break;
                case FOUND:
                    mResult.setStatic(R.string.found_user);
                    mNickName.setText(data.details);
                    mAaddContainer.setVisibility(VISIBLE);
                    // The keyboard is hidden on a successful find so the revealed add section is
                    // not covered.
                    Utils.hideInputMethod(mVid);
                    break;
                case ALREADY_IN_LIST:
                    mResult.setStatic(data.details);
                    mAaddContainer.setVisibility(GONE);
                    break;
                case ANSWER_REQUIRED:
                    mAnswerView.setVisibility(VISIBLE);
                    mQuestionView.setVisibility(VISIBLE);
                    mQuestionView.setText(data.question);
                    mResult.setStatic(data.details);
                    mAaddContainer.setVisibility(GONE);
                    break;
                case NOT_FOUND:
                    mResult.setError(data.details);
                    mAaddContainer.setVisibility(GONE);
                    break;
            }
        }
    }

    /**
     * Only prefills the identifier; no search is started until the user triggers one.
     */
    public void setVid(String vid) {
        mVid.setText(vid);
    }
}
