/*
 * Walks the user through a series of security questions, one contact at a time, before those
 * contacts can be added. bind loads the users that have questions from VCSearchContacts, and
 * showNextUser fills the question and answer fields for one of them. Next stores and sends the
 * typed answer, and onCheckAnswerResult decides whether to move on. Skip drops the contact from
 * the selection instead. When no users remain, the listener's allQuestionsAsked is called.
 */
package com.belmedex.client.views.searchcontacts;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VSearchContacts;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCSearchContacts;

import java.util.HashMap;
import java.util.Map;

public class SearchContactsAnswerView extends RelativeLayout {
    /**
     * Callbacks to the host: onBackPressed comes from the toolbar's close icon, and
     * allQuestionsAsked comes once the user map is empty.
     */
    public interface Listener {
        void onBackPressed();
        void allQuestionsAsked();
    }

    private Listener mListener;
    private Toolbar mToolbar;
    private TextView mQuestionTitle;
    private TextView mQuestionView;
    private TextInputLayout mAnswerTextInput;
    private EditText mAnswerView;
    private View mQuestionSkipView;
    private View mQuestionNextView;
    private FrameLayout mProgressLayoutView;
    private TextView mConnectionLostTextView;

    /**
     * Users still waiting for an answer, keyed by login as returned by getUsersWithQuestions.
     * mCurrentLogin is the key of the user on screen, and showNextUser removes that entry before
     * choosing the next one.
     */
    private HashMap<String, VSearchContacts.User> mUsers;
    private String mCurrentLogin;

    /**
     * On a lost connection, a pending answer check can no longer return, so the spinner is hidden
     * and Next is enabled again to allow a retry; reconnecting only hides the label.
     */
    public void bindDisconnectedState(boolean r)  {
        mConnectionLostTextView.setVisibility(r ? VISIBLE : GONE);
        if (r) {
            mProgressLayoutView.setVisibility(GONE);
            mQuestionNextView.setEnabled(true);
        }
    }

    public SearchContactsAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout editor has none of these child ids or runtime state, so the wiring is skipped
        // there.
        if (isInEditMode())
            return;

        mToolbar = (Toolbar) findViewById(R.id.auth_question_toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_close);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onBackPressed();
            }
        });

        mQuestionTitle = (TextView) findViewById(R.id.question_title);

        mQuestionView = (TextView) findViewById(R.id.question_view);
        mAnswerTextInput = (TextInputLayout) findViewById(R.id.answer_textinput_layout);
        mAnswerView = (EditText) findViewById(R.id.answer_view_edit_text);

        mQuestionSkipView = findViewById(R.id.question_skip_view);
        mQuestionNextView = findViewById(R.id.question_next_view);

        mQuestionSkipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping removes the contact from the selection so it is not added, then
                // advances exactly as a correct answer would.
                VCSearchContacts.removeUserFromSelected(mCurrentLogin);
                showNextUser();
            }
        });
        mQuestionNextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty answer is rejected locally with the wrong-answer error and nothing is
                // sent. Otherwise the spinner shows and Next is disabled until onCheckAnswerResult
                // or bindDisconnectedState re-enables it.
                if (!mAnswerView.getText().toString().isEmpty()) {
                    mAnswerTextInput.setError("");
                    mProgressLayoutView.setVisibility(VISIBLE);
                    mQuestionNextView.setEnabled(false);

                    // Send the answer to be checked
                    VCSearchContacts.setAnswer(mCurrentLogin, mAnswerView.getText().toString());
                    Command.VSearchContactsCommand command = new Command.VSearchContactsCommand(Command.CommandId
                            .CiSendQuestionAnswer);
                    command.login = mCurrentLogin;
                    command.answer = mAnswerView.getText().toString();
                    CommandDispatcher.getInstance().sendCommand(command);
                } else {
                    mAnswerTextInput.setError(getContext().getString(R.string.search_contacts_wrong_answer));
                }
            }
        });
        // Assigned after the click listeners are attached, which is only sound because no click
        // can occur before inflation finishes.
        mProgressLayoutView = (FrameLayout) findViewById(R.id.progress_layout_view);
        mProgressLayoutView.setVisibility(GONE);

        mConnectionLostTextView = (TextView) findViewById(R.id.connection_lost_textview);
        mConnectionLostTextView.setVisibility(GONE);
    }

    /**
     * Results for any login other than the one on screen are ignored. A late reply for a skipped
     * or earlier user therefore cannot advance or flag the current question.
     */
    public void onCheckAnswerResult(String login, boolean result) {
        if (mCurrentLogin!= null && mCurrentLogin.equals(login)) {
            mQuestionNextView.setEnabled(true);
            mProgressLayoutView.setVisibility(GONE);

            if (result) {
                mAnswerTextInput.setError("");
                showNextUser();
            } else {
                mAnswerTextInput.setError(getContext().getString(R.string.search_contacts_wrong_answer));
            }
        }
    }

    /**
     * On the first call from bind, mCurrentLogin is null, so the removal takes nothing out unless
     * the map holds a null key. The next user is the first entry the HashMap iterates, so the
     * order follows hashing, not insertion.
     */
    private void showNextUser() {
        mProgressLayoutView.setVisibility(GONE);
        mQuestionNextView.setEnabled(true);

        mUsers.remove(mCurrentLogin);
        if (mUsers == null || mUsers.size() == 0) {
            if (mListener != null)
                mListener.allQuestionsAsked();
            return;
        }
        for (Map.Entry<String, VSearchContacts.User> entry : mUsers.entrySet()) {
            mCurrentLogin = entry.getKey();
            break;
        }

        VSearchContacts.User u = mUsers.get(mCurrentLogin);
        String nickname = u.nickname == null ? u.login : u.nickname;
        String titleNickname;
        // Keeps the title at most 20 characters: a 25-character nickname becomes its first 17
        // characters plus "...", which is 20 in total.
        if (nickname != null && nickname.length() > 20) {
            titleNickname = nickname.substring(0, 17) + "...";
        } else {
            titleNickname = nickname;
        }

        // The format string is parsed as HTML, so the nickname is escaped first; a name containing
        // < or & then shows literally instead of becoming markup.
        mQuestionTitle.setText(Html.fromHtml(String.format(getContext().getString(R.string.search_contacts_requires_answer),
                titleNickname == null ? null : TextUtils.htmlEncode(titleNickname))));
        mQuestionView.setText(u.question);
        // Prefills any answer stored earlier for this user and puts the cursor after it.
        mAnswerView.setText(u.answer);
        mAnswerView.setSelection(mAnswerView.getText().length());
    }

    /**
     * Entry point each time the screen is shown. With no users it reports completion at once;
     * otherwise it clears mCurrentLogin so the first showNextUser call picks a fresh user.
     */
    public void bind() {
        mUsers = VCSearchContacts.getUsersWithQuestions();
        if (mUsers == null || mUsers.size() == 0) {
            if (mListener != null)
                mListener.allQuestionsAsked();
            return;
        }
        mCurrentLogin = null;
        showNextUser();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Leaving the screen closes the keyboard and drops any pending-check state, so Next is
        // usable when the view returns.
        if (visibility == GONE || visibility == INVISIBLE) {
            Utils.hideInputMethod(mAnswerView);
            mProgressLayoutView.setVisibility(GONE);
            mQuestionNextView.setEnabled(true);
        }
    }
}
