/*
 * Displays certificate-check results held by the shared VCheckCertificates object in VDataStore.
 * Each lifecycle step finishes the activity when that object is absent. onStart attaches mListener
 * and onStop detaches it. Every listener callback rebuilds the screen from the stored object
 * through bind() rather than using its arguments. The list mixes an optional header string with
 * contact items, which ContactsAdapter shows as title and user rows. The reload button sends
 * ciReloadProfile, and a back-press exit makes onDestroy send ciClose.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VCheckCertificates;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.views.CheckCertificatesTitleView;
import com.belmedex.client.views.CheckCertificatesUserView;

import java.util.ArrayList;

public class CheckCertificatesActivity extends BaseActivity {
    private static final String LOG_TAG = CheckCertificatesActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private View mShadowView;

    private LinearLayout mErrorMessageLayout;
    private TextView mErrorMessageView;
    private LinearLayout mProgressView;
    private TextView mTextView;
    private Button mReloadProfileButton;

    private ContactsAdapter mContactsAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Set only in onBackPressed, which toolbar navigation also routes through. This way ciClose is
     * sent for user exits and not for recreation.
     */
    private boolean mCloseFlag = false;

    enum Type {
        User,
        Title,
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_certificates);

        // Checked before any view lookup. The return skips all wiring when the object is gone.
        if (checkObject() == false) {
            finish();
            return;
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setTitle(R.string.check_contacts_certificates);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so the close flag is set.
                getActivity().onBackPressed();
            }
        });

        mShadowView = findViewById(R.id.shadow_view);
        mShadowView.setBackground(UIUtils.getBottomGradientDrawable(this));

        // onStart fills this list via bind().
        mRecyclerView = findViewById(R.id.recycler_view);

        UIUtils.initRecyclerViewAnimator(mRecyclerView);

        mContactsAdapter = new ContactsAdapter();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mContactsAdapter);

        mErrorMessageLayout = findViewById(R.id.button_layout);
        mErrorMessageView = findViewById(R.id.error_message_view);
        mProgressView = findViewById(R.id.progress_view);

        mTextView = findViewById(R.id.text_view);

        mReloadProfileButton = findViewById(R.id.reload_profile_button);

        mReloadProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommandDispatcher.getInstance().sendCommand(new Command.VCheckCertificatesCommand(Command.CommandId.ciReloadProfile));
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mCloseFlag = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCloseFlag == true) {
            CommandDispatcher.getInstance().sendCommand(new Command.VCheckCertificatesCommand(Command.CommandId.ciClose));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (checkObject() == false) {
            finish();
            return;
        }

        // The listener lives from onStart to onStop, so updates arrive only while visible. The
        // call to bind() right after shows the current state without waiting for a callback.
        VDataStore.getInstance().obtainObject(VCheckCertificates.class).setListener(mListener);

        bind();
    }

    /**
     * Rebuilds everything from the stored object. The list holds generalText first when it is
     * non-empty, then the contacts. A null object leaves the views untouched.
     */
    private void bind() {
        VCheckCertificates object = VDataStore.getInstance().obtainObject(VCheckCertificates.class);

        if (object != null) {

            ArrayList<Object> contacts = new ArrayList<>();

            if (!TextUtils.isEmpty(object.generalText)) {
                contacts.add(object.generalText);
            }

            if (object.contacts != null) {
                contacts.addAll(object.contacts);
            }

            mContactsAdapter.setData(contacts);

            // The && binds tighter than ||, so this reads (has contacts OR error shown) AND NOT in
            // progress. Example: two contacts and no progress shows the button area. Contacts null
            // with the error shown also shows it. Any in-progress state hides it.
            boolean isButtonVisible = (object.contacts != null && object.contacts.size() > 0 || object.isErrorMessageVisible)
                    && !object.isProgressVisible;

            // While in progress, the progress view replaces the list.
            mRecyclerView.setVisibility(object.isProgressVisible ? View.GONE : View.VISIBLE);
            mProgressView.setVisibility(object.isProgressVisible ? View.VISIBLE : View.GONE);
            mErrorMessageLayout.setVisibility(isButtonVisible ? View.VISIBLE : View.GONE);
            mShadowView.setVisibility(isButtonVisible ? View.VISIBLE : View.GONE);

            mErrorMessageView.setText(object.errorMessage);
            // TextUtils.isEmpty treats null and "" alike, so a missing message hides the view.
            mErrorMessageView.setVisibility(TextUtils.isEmpty(object.errorMessage) ? View.GONE : View.VISIBLE);

            mTextView.setText(object.text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(checkObject() == false) {
            finish();
            return;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(checkObject() == false) {
            finish();
            return;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The check keeps removeListener from being called on a null object.
        if(checkObject() == false) {
            finish();
            return;
        }
        VDataStore.getInstance().obtainObject(VCheckCertificates.class).removeListener(mListener);
    }

    private boolean checkObject() {
        return VDataStore.getInstance().obtainObject(VCheckCertificates.class) != null;
    }

    /**
     * All three callbacks ignore their arguments and re-read the store through bind().
     */
    private VCheckCertificates.Listener mListener = new VCheckCertificates.Listener() {
        @Override
        public void showErrorMessage(boolean show, String message) {
            bind();
        }

        @Override
        public void showProgress(boolean show, String message) {
            bind();

        }

        @Override
        public void showListOfFailedCertificates(ArrayList<VContactList.ContactItem> certificates, String message) {
            bind();
        }

    };

    class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        /**
         * Holds String titles and ContactItem rows. Each setData copies into a fresh list, so
         * later changes to the caller's list don't reach the adapter.
         */
        private ArrayList<Object> mContacts;

        private final int USER_VIEW_TYPE = 0;
        private final int TITLE_VIEW_TYPE = 2;
        private final int FOOTER_VIEW_TYPE = 4;

        ContactsAdapter() {
            mContacts = new ArrayList<>();
        }

        public void setData(ArrayList<Object> data) {
            mContacts = new ArrayList<>();

            if (data != null) {
                mContacts.addAll(data);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            Object data = getItem(position);

            // getItem returns null out of range, and null matches neither check, so it maps to
            // FOOTER_VIEW_TYPE.
            if (data instanceof VContactList.ContactItem) {
                return USER_VIEW_TYPE;
            } else if (data instanceof String) {
                return TITLE_VIEW_TYPE;
            } else {
                return FOOTER_VIEW_TYPE;
            }
        }

        @Override
        public ContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Only user and title types get a holder; the footer type falls through to null.
            if (viewType == USER_VIEW_TYPE) {

                CheckCertificatesUserView view = new CheckCertificatesUserView(CheckCertificatesActivity.this);

                return new UserViewHolder(view);

            } else if (TITLE_VIEW_TYPE == viewType) {

                CheckCertificatesTitleView view = new CheckCertificatesTitleView(CheckCertificatesActivity.this);
                return new TitleViewHolder(view);

            }

            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder == null) {
                return;
            }

            // The flag is true at the next-to-last position, e.g. position 3 of 5 items. The title
            // holder ignores it, and UserViewHolder computes its own last-row flag.
            holder.bind(getItem(position), getItemCount() - 2 == position);
        }

        Object getItem(int position) {
            // Bounds-checked, so an invalid position yields null instead of throwing.
            return position >= 0 && position < mContacts.size() ? mContacts.get(position) : null;
        }

        @Override
        public int getItemCount() {
            return mContacts.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Does nothing; subclasses override it to fill their views.
             */
            public void bind(Object data, boolean isLast) {
            }
        }

        class TitleViewHolder extends ViewHolder {
            private String mTitle;

            private CheckCertificatesTitleView mView;

            TitleViewHolder(CheckCertificatesTitleView view) {
                super(view);
                mView = view;
            }

            @Override
            public void bind(Object data, boolean isLast) {

                if (data instanceof String) {
                    mTitle = (String) data;
                    mView.bind(mTitle);
                }
            }
        }

        class UserViewHolder extends ViewHolder {
            private VContactList.ContactItem mUser;
            private CheckCertificatesUserView mView;

            UserViewHolder(View itemView) {
                super(itemView);

                // mView stays null unless the cast matches, which bind checks before use.
                if (itemView instanceof CheckCertificatesUserView) {
                    mView = (CheckCertificatesUserView) itemView;
                }
            }

            @Override
            public void bind(Object data, boolean isLast) {
                if (data instanceof VContactList.ContactItem) {

                    mUser = (VContactList.ContactItem) data;

                    if (mView != null) {
                        // True only for the final row, e.g. position 4 in a list of 5.
                        mView.bind(mUser, getAdapterPosition() == mContacts.size() - 1);
                    }

                }
            }
        }

    }

    @Override
    public String getBelmedexEntity() {

        // The key this activity registers under with ActivityController.
        return "vcheckcertificates";
    }
}
