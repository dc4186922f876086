/*
 * Drives a contact search-and-add flow through four views in one layout: the user list, question
 * answering, an authorization message and an adding-progress view, switched by visibility.
 * Listeners on the child views move between steps. Whether questions, an auth message or direct
 * adding comes next depends on VCSearchContacts and the account's auto-accept server feature.
 * Between onStart and onStop the activity listens to VDataStore and rebinds on VSearchContacts
 * changes, including the disconnected state. If the user deliberately closed it, onDestroy sends a
 * hide command for search contacts.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.view.View;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VSearchContacts;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCSearchContacts;
import com.belmedex.client.views.searchcontacts.SearchContactsAddingUsersView;
import com.belmedex.client.views.searchcontacts.SearchContactsAnswerView;
import com.belmedex.client.views.searchcontacts.SearchContactsAuthMessageView;
import com.belmedex.client.views.searchcontacts.SearchContactsUsersView;

public class SearchContactsActivity extends BaseActivity implements VDataChangeListener {

    private SearchContactsUsersView mUsersView;
    private SearchContactsAnswerView mAnswerView;
    private SearchContactsAuthMessageView mAuthMessageView;
    private SearchContactsAddingUsersView mAddingUsersView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the window layout
        setContentView(R.layout.activity_searchcontacts);

        if (VDataStore.getInstance() == null) {
            finish();
        }

        mUsersView = (SearchContactsUsersView)findViewById(R.id.users_view);
        mAnswerView = (SearchContactsAnswerView)findViewById(R.id.answer_view);
        mAuthMessageView = (SearchContactsAuthMessageView)findViewById(R.id.authmessage_view);
        mAddingUsersView = (SearchContactsAddingUsersView)findViewById(R.id.addingusers_view);

        // Starts on the user list only. The adding view gets no listener because it only shows
        // progress.
        mUsersView.setVisibility(View.VISIBLE);
        mAnswerView.setVisibility(View.GONE);
        mAuthMessageView.setVisibility(View.GONE);
        mAddingUsersView.setVisibility(View.GONE);

        mUsersView.setListener(mUsersViewListener);
        mAnswerView.setListener(mAnswerViewListener);
        mAuthMessageView.setListener(mAuthMessageViewListener);
    }

    /**
     * Besides switching visibility, this rebinds the user list so it reflects the current store
     * data.
     */
    private void showUsersView() {
        mUsersView.setVisibility(View.VISIBLE);
        mAnswerView.setVisibility(View.GONE);
        mAuthMessageView.setVisibility(View.GONE);
        mAddingUsersView.setVisibility(View.GONE);
        mUsersView.bind();
    }

    private void showAddingUsersView() {
        mUsersView.setVisibility(View.GONE);
        mAnswerView.setVisibility(View.GONE);
        mAuthMessageView.setVisibility(View.GONE);
        mAddingUsersView.setVisibility(View.VISIBLE);
    }

    /**
     * Set only when the user backs out or adding finishes with every contact added. Any other
     * destruction leaves it false, so no hide command is sent.
     */
    private boolean mCloseOnDestroy = false;

    @SuppressWarnings("ConstantConditions")
    private void hideAddingUsersView() {
        VDataStore store = VDataStore.getInstance();
        VSearchContacts search_contacts = store.obtainObject(VSearchContacts.class);
        if ((mAddingUsersView.getVisibility() == View.VISIBLE) && (search_contacts != null) && (search_contacts.all_contacts_added)) {
            mCloseOnDestroy = true;
            finish();
        } else {
            mUsersView.setVisibility(View.VISIBLE);
            mAnswerView.setVisibility(View.GONE);
            mAuthMessageView.setVisibility(View.GONE);
            mAddingUsersView.setVisibility(View.GONE);
            mUsersView.bind();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Changes are only heard between onStart and onStop. The disconnected state is applied
        // straight away so that changes missed while stopped still show.
        VDataStore.getInstance().setOnDataCacheListener(this);
        mUsersView.onStart();
        VDataStore store = VDataStore.getInstance();
        VSearchContacts search_contacts = store.obtainObject(VSearchContacts.class);
        if (search_contacts != null) {
            bindDisconnectedState(search_contacts.handle_disconnected);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDataChange(Object object) {
        if (object instanceof VSearchContacts) {
            mUsersView.bind();
            bindDisconnectedState(((VSearchContacts) object).handle_disconnected);
        }
    }

    private void bindDisconnectedState(boolean is_disconnected) {
        mUsersView.bindDisconnectedState(is_disconnected);
        mAnswerView.bindDisconnectedState(is_disconnected);
        mAuthMessageView.bindDisconnectedState(is_disconnected);
        // Completion of adding is detected here. Any start or data change while the adding view is
        // visible runs hideAddingUsersView, which may close the activity.
        if (mAddingUsersView.getVisibility() == View.VISIBLE)
            hideAddingUsersView();
    }


    @Override
    public void onBackPressed() {
        // Back from the answer or auth-message step returns to the user list without rebinding it.
        // Next the users view may consume Back; failing that, the activity closes and marks itself
        // for the hide command.
        if (mAnswerView.getVisibility() == View.VISIBLE) {
            mAnswerView.setVisibility(View.GONE);
            mAuthMessageView.setVisibility(View.GONE);
            mUsersView.setVisibility(View.VISIBLE);
        } else if (mAuthMessageView.getVisibility() == View.VISIBLE) {
            mAnswerView.setVisibility(View.GONE);
            mAuthMessageView.setVisibility(View.GONE);
            mUsersView.setVisibility(View.VISIBLE);
        } else if (mUsersView.onBackPressed()) {
            // handled by the users view
        } else {
            mCloseOnDestroy = true;
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCloseOnDestroy) {
            CommandDispatcher.getInstance().sendCommand(new Command.VSearchContactsCommand(Command.CommandId.ciHide));
        }
    }

    private SearchContactsUsersView.Listener mUsersViewListener = new SearchContactsUsersView.Listener() {

        @Override
        public void onBackPressed() {
            getActivity().onBackPressed();
        }

        @Override
        public void addUsers() {
            VAccount account = VCAccount.getAccount();
            // True only when the account, its server_features and the auto-accept flag are all
            // present.
            boolean is_auto_accept = account!=null && account.server_features!=null && account.server_features.is_contact_request_auto_accept;
            mUsersView.setVisibility(View.GONE);
            // Questions take priority. If there are none, auto-accept adds the users immediately;
            // otherwise the auth message is requested.
            if (VCSearchContacts.askQuestionsBeforeAuthMessage()) {
                mAnswerView.setVisibility(View.VISIBLE);
                // Binding is posted so it runs after the current UI work, once the view has become
                // visible.
                mAnswerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mAnswerView.bind();
                    }
                });
            }
            else if (is_auto_accept) {
                SearchContactsActivity.this.showAddingUsersView();
                VCSearchContacts.addUsers();
            } else {
                mAuthMessageView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void showAddingUsersView() {
            // The guard avoids re-running the transition when the adding view is already showing.
            if (mAddingUsersView.getVisibility()!=View.VISIBLE)
                SearchContactsActivity.this.showAddingUsersView();
        }

        @Override
        public void hideAddingUsersView() {
            // Skipped when already hidden, so the completion check and close do not run twice.
            if (mAddingUsersView.getVisibility()!=View.GONE)
                SearchContactsActivity.this.hideAddingUsersView();
        }

        @Override
        public void onCheckAnswerResult(String question, boolean correct) {
            if (mAnswerView!=null)
                mAnswerView.onCheckAnswerResult(question, correct);
        }
    };

    private SearchContactsAnswerView.Listener mAnswerViewListener = new SearchContactsAnswerView.Listener() {

        @Override
        public void onBackPressed() {
            getActivity().onBackPressed();
        }

        @Override
        public void allQuestionsAsked() {
            VAccount account = VCAccount.getAccount();
            boolean is_auto_accept = account!=null && account.server_features!=null && account.server_features.is_contact_request_auto_accept;
            // If no users remain selected after the questions, nothing is added and the list is
            // shown again.
            if (VCSearchContacts.getSelectedUsersCount()>0) {
                mUsersView.setVisibility(View.GONE);
                mAnswerView.setVisibility(View.GONE);
                if (is_auto_accept) {
                    showAddingUsersView();
                    VCSearchContacts.addUsers();
                } else {
                    mAuthMessageView.setVisibility(View.VISIBLE);
                }
            } else {
                showUsersView();
                mUsersView.bind();
                mAnswerView.setVisibility(View.GONE);
                mAuthMessageView.setVisibility(View.GONE);
            }
        }
    };


    private SearchContactsAuthMessageView.Listener mAuthMessageViewListener = new SearchContactsAuthMessageView.Listener() {

        @Override
        public void onBackPressed() {
            getActivity().onBackPressed();
        }

        @Override
        public void addUsers() {
            // The auth message step is finished here, so progress is shown and the selected users
            // are added.
            showAddingUsersView();
            VCSearchContacts.addUsers();
        }
    };

    @Override
    public String getBelmedexEntity() {
        return "vsearchcontacts";
    }
}
