/*
 * Shows the details of one user from a contact search as label and value pairs for login,
 * nickname, email, full name and job title, inside a LinearLayout whose children come from XML.
 * onFinishInflate looks up the ten TextViews once, and bind then fills them, hiding an optional
 * pair when its value is empty. As a BTCoordinatorLayout child the view never collapses and
 * reports its measured height as its maximum height.
 */
package com.belmedex.client.views.searchcontacts;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VSearchContacts;
import com.belmedex.client.views.custom.BTCoordinatorLayout;

public class SearchContactsUserDetailsView extends LinearLayout implements BTCoordinatorLayout.BTChildView {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = SearchContactsUserDetailsView.class.getSimpleName();

    private TextView mLoginTitle;
    private TextView mLoginView;
    private TextView mNicknameTitle;
    private TextView mNicknameView;
    private TextView mEmailTitle;
    private TextView mEmailView;
    private TextView mFullNameTitle;
    private TextView mFullNameView;
    private TextView mJobTitleTitle;
    private TextView mJobTitleView;

    public SearchContactsUserDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In layout editor preview the lookups are skipped, so every field stays null there and
        // bind must not be called in that mode.
        if (!isInEditMode()) {
            mLoginTitle = findViewById(R.id.login_title);
            mLoginView = findViewById(R.id.login_view);
            mNicknameTitle = findViewById(R.id.nickname_title);
            mNicknameView = findViewById(R.id.nickname_view);
            mEmailTitle = findViewById(R.id.email_title);
            mEmailView = findViewById(R.id.email_view);
            mFullNameTitle = findViewById(R.id.full_name_title);
            mFullNameView = findViewById(R.id.full_name_view);
            mJobTitleTitle = findViewById(R.id.job_title_title);
            mJobTitleView = findViewById(R.id.job_title_view);
        }
    }

    /**
     * A null user leaves every view as it was. Login is shown as given, while each of the other
     * four rows hides or shows its title and value together.
     */
    public void bind(VSearchContacts.User user) {
        if (user != null) {
            mLoginView.setText(user.login);
            if (TextUtils.isEmpty(user.nickname)) {
                mNicknameTitle.setVisibility(GONE);
                mNicknameView.setVisibility(GONE);
            } else {
                mNicknameTitle.setVisibility(VISIBLE);
                mNicknameView.setVisibility(VISIBLE);
                mNicknameView.setText(user.nickname);
            }
            if (TextUtils.isEmpty(user.email)) {
                mEmailTitle.setVisibility(GONE);
                mEmailView.setVisibility(GONE);
            } else {
                mEmailTitle.setVisibility(VISIBLE);
                mEmailView.setVisibility(VISIBLE);
                mEmailView.setText(user.email);
            }
            // Joins the three name parts with single spaces, trims the ends and then collapses
            // doubled spaces, so "Ann", "", "Lee" becomes "Ann  Lee" and then "Ann Lee". Three
            // empty parts give "  ", which trims to "" and hides the row.
            String fullName = (user.name1 + " " + user.name2 + " " + user.name3)
                    .trim()
                    .replace("  ", " ");
            if (TextUtils.isEmpty(fullName)) {
                mFullNameTitle.setVisibility(GONE);
                mFullNameView.setVisibility(GONE);
            } else {
                mFullNameTitle.setVisibility(VISIBLE);
                mFullNameView.setVisibility(VISIBLE);
                mFullNameView.setText(fullName);
            }
            if (TextUtils.isEmpty(user.position)) {
                mJobTitleTitle.setVisibility(GONE);
                mJobTitleView.setVisibility(GONE);
            } else {
                mJobTitleTitle.setVisibility(VISIBLE);
                mJobTitleView.setVisibility(VISIBLE);
                mJobTitleView.setText(user.position);
            }
        }
    }

    @Override
    public int getMaxChildHeight() {
        return getMeasuredHeight();
    }

    @Override
    public void setBTCoordinatorLayout(BTCoordinatorLayout layout) {
    }

    @Override
    public boolean isCollapsible() {
        // Returning false keeps this view at full height inside the coordinator layout.
        return false;
    }

    @Override
    public void doDestroy() {
    }

    @Override
    public View getView() {
        return this;
    }
}
