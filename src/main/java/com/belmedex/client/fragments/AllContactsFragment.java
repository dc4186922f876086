/*
 * Lets the user pick receivers from the contact list, then hands the selection on according to the
 * launching intent. Text or files shared through ACTION_SEND or ACTION_SEND_MULTIPLE are sent to
 * each chosen contact through CommandDispatcher; for other launches the chosen vids go back to the
 * caller as an activity result. onResume calls bind, which gathers group guids from the contact
 * store and the vids to exclude, and passes them to AllContactsAdapter.setData, which flattens
 * groups and their sorted contacts into rows. Selection, filter and pending-send data live in
 * AllContactsState, which a retained StateFragment carries across rotation. Shared files are
 * copied to temporary files on an AsyncTask, and a lone image passes through
 * GalleryImageEditorActivity before it is sent.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.StatusInformation;
import com.belmedex.client.activities.GalleryImageEditorActivity;
import com.belmedex.client.activities.GalleryPhotosBrowserActivity;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VForumUser;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.views.StateFragment;
import com.belmedex.client.views.custom.ContactListGroupView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AllContactsFragment extends Fragment {
    private static final String LOG_TAG = "AllContactsFragment";
    private final boolean D = false;
    /**
     * Request code that onActivityResult matches to recognise the result of the
     * GalleryImageEditorActivity started by sendFiles.
     */
    private static final int EDIT_PHOTO_REQUEST_CODE = 245;

    private AllContactsAdapter mContactsAdapter;
    private ImageView mClearPlacesButton;
    private EditText mFilterEditText;
    /**
     * Inflated once in onCreateView and reused as the view of every footer holder the adapter
     * creates for its single trailing row.
     */
    private View mListViewFooter;
    private TextView mReceiverCounterView;
    /**
     * Horizontal strip holding one TextView per selected vid, each tagged with its vid so
     * toggleContactSelection can find it and remove it.
     */
    private LinearLayout mSelectedcontactView;
    private FrameLayout mLoadingLayout;
    private Toolbar mSearchToolbar;
    private Toolbar mToolbar;
    private Toolbar mCABToolbar;
    private RecyclerView mContactsRecyclerView;
    private FloatingActionButton mSendButton;

    /**
     * Tag under which the retained StateFragment is found or created in the activity's fragment
     * manager.
     */
    private static final String STATE_TAG = "all_contacts_state";

    // Данные между ротациями
    private class AllContactsState {
        /**
         * Ordered selected vids. They drive row highlighting, the counter, the strip and the send
         * button's visibility, and processSend uses them as the receivers.
         */
        private ArrayList<String> mSelectedContacts = new ArrayList<String>();
        /**
         * Current search text; null or empty means no filter, as isContactsFilterSet checks.
         */
        private String mContactsFilter;
        /**
         * When true, setData drops conference groups and contacts that are not simple; bind
         * overwrites it from the intent on every resume.
         */
        private boolean mOnlySimple = true;
        /**
         * Vids hidden from the list, such as the members of the group chat named in the intent.
         */
        private ArrayList<String> mExclContacts = new ArrayList<String>();

        /**
         * These four fields hold a pending single-image send between sendFiles and
         * onActivityResult, so they are available when the editor returns.
         */
        private ArrayList<String> mFilesToSend;
        private ArrayList<String> mReceivers;
        private ArrayList<String> mNames;
        private boolean mRemoveAfterSend;
    }
    /**
     * The same instance is handed to mStateFragment in onSaveInstanceState, so a recreated
     * fragment picks it up in onCreateView.
     */
    private AllContactsState mState;

    /**
     * Retained holder whose mObject carries mState across configuration changes.
     */
    private StateFragment mStateFragment;
    /**
     * The only dialog tracked; setDialog replaces it and onDestroy dismisses it.
     */
    private AlertDialog mDialog;

    private ImageLoader mImageLoader;

    public AllContactsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thumbnail loader sized to the avatar width; onResume resumes it, onPause pauses it and
        // onDestroy destroys it.
        mImageLoader = ImageLoaderUtils.createContactThumbLoader(getActivity(),
                getActivity().getSupportFragmentManager(),
                "ContactListFragmentCacheTag",
                R.drawable.vector_profile_contact_outline_bg_48dp,
                getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_contact_avatar_width));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Восстанавливаем состояние после поворота
        mStateFragment = StateFragment.findOrCreateRetainFragment(
                getActivity().getSupportFragmentManager(), STATE_TAG);
        // The instanceof test covers a fresh StateFragment whose mObject is unset and one holding
        // anything else; both fall back to an empty state.
        if (mStateFragment.mObject instanceof AllContactsState) {
            mState = (AllContactsState)mStateFragment.mObject;
        } else {
            mState = new AllContactsState();
        }

        // View hierachy
        final View view = inflater.inflate(R.layout.fragment_all_contacts, container, false);

        mLoadingLayout = (FrameLayout) view.findViewById(R.id.loading_indicator_layout);
        mReceiverCounterView = (TextView) view.findViewById(R.id.receiver_counter);
        // Starts at 0; updateCABTitle later sets the real count and the visibility.
        mReceiverCounterView.setText(String.valueOf(0));

        mSelectedcontactView = (LinearLayout)view.findViewById(R.id.receivers_container);

        mSendButton = (FloatingActionButton) view.findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling and hiding the button before processSend stops a second tap from
                // starting another send. Only a denied permission or the editor's Resume result
                // brings it back.
                mSendButton.setEnabled(false);
                mLoadingLayout.setVisibility(View.VISIBLE);
                mSendButton.setVisibility(View.GONE);
                mReceiverCounterView.setVisibility(View.GONE);
                processSend();
            }
        });
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mToolbar.inflateMenu(R.menu.all_contacts_activity);
        mToolbar.setTitle(R.string.send_8230);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_contacts_search)
                    showSearch();
                // Returning false leaves the event unmarked as handled, unlike cabListener, which
                // returns true.
                return false;
            }
        });

        // The CAB toolbar is shown from the start. Its back arrow finishes with RESULT_CANCELED,
        // while the plain toolbar's back arrow finishes without setting a result.
        mCABToolbar = (Toolbar) view.findViewById(R.id.cab_toolbar);
        mCABToolbar.setVisibility(View.VISIBLE);
        mCABToolbar.inflateMenu(R.menu.all_contacts_cab_menu);
        mCABToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mCABToolbar.setOnMenuItemClickListener(cabListener);
        mCABToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            }
        });

        mSearchToolbar = (Toolbar) view.findViewById(R.id.search_toolbar);
        mSearchToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mSearchToolbar.setVisibility(View.GONE);
        mSearchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch();
            }
        });

        mClearPlacesButton = (ImageView) mSearchToolbar.findViewById(R.id.clear_places);
        mClearPlacesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged, which clears the filter and rebuilds
                // the full list.
                mFilterEditText.setText("");
                mClearPlacesButton.setVisibility(View.GONE);
            }
        });
        mClearPlacesButton.setVisibility(View.GONE);

        mFilterEditText = (EditText) mSearchToolbar.findViewById(R.id.contact_filter);
        mFilterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rebuilds the whole row list through setData with the new filter.
                mContactsAdapter.setContactsFilter(s.toString());
                mClearPlacesButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        mContactsRecyclerView = (RecyclerView) view.findViewById(R.id.contacts_recyclerview);
        UIUtils.initRecyclerViewAnimator(mContactsRecyclerView);
        mContactsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mContactsAdapter = new AllContactsAdapter();

        mContactsRecyclerView.setHasFixedSize(false);

        // The title comes from the ACTIVITY_LABEL extra, or the send string if it is absent, and
        // replaces the title set on both toolbars earlier.
        String label = "";
        if (getActivity().getIntent().getStringExtra("ACTIVITY_LABEL")!=null) {
            label = getActivity().getIntent().getStringExtra("ACTIVITY_LABEL");
        } else {
            label = getResources().getString(R.string.send_8230);
        }

        // The USE_CHECK_ICON extra swaps the send button's icon for a check mark; the button's
        // behaviour is unchanged.
        if (getActivity().getIntent().getBooleanExtra("USE_CHECK_ICON", false)) {
            mSendButton.setImageResource(R.drawable.ic_check_white);
        }

        mToolbar.setTitle(label);
        mCABToolbar.setTitle(label);

        // The container is passed only for layout params; the footer is not attached here, because
        // the adapter supplies it as a row.
        mListViewFooter = inflater.inflate(R.layout.include_listview_footer, container, false);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Storing the state object here lets the next fragment instance created after rotation
        // reuse the same selection, filter and pending-send data.
        mStateFragment.mObject = mState;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is attached once the views exist, but it stays empty until onResume calls
        // bind.
        mContactsRecyclerView.setAdapter(mContactsAdapter);
    }

    /**
     * A plain public method, not a lifecycle override, so it runs only if the host calls it. It
     * returns true when it consumed the press by closing search, and false to let the host handle
     * back.
     */
    public boolean onBackPressed() {
        if (mSearchToolbar.getVisibility() == View.VISIBLE) {
            hideSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageLoaderUtils.destroy(mImageLoader);

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void hideSearch() {
        // Only the CAB toolbar is restored; mToolbar, hidden by showSearch, stays hidden. Setting
        // the text to empty resets the filter through the watcher.
        mSearchToolbar.setVisibility(View.GONE);
        mCABToolbar.setVisibility(View.VISIBLE);
        Utils.hideInputMethod(mFilterEditText);
        mFilterEditText.setText("");
    }

    public void showSearch() {
        // Both toolbars are hidden so that the search toolbar replaces them; focus plus the
        // keyboard lets the user type at once.
        mToolbar.setVisibility(View.GONE);
        mCABToolbar.setVisibility(View.GONE);
        mSearchToolbar.setVisibility(View.VISIBLE);
        mFilterEditText.requestFocus();
        Utils.showInputMethod(mFilterEditText);
    }

    /**
     * Returns true for any non-null item, so the CAB toolbar marks every menu event as handled,
     * whether or not it is the search item.
     */
    Toolbar.OnMenuItemClickListener cabListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item == null) return false;
            if (item.getItemId() == R.id.menu_contacts_search) {
                showSearch();
            }
            return true;
        }
    };

    /**
     * Reads the vid that ContactViewHolder.bind put in the avatar's tag and asks the dispatcher to
     * show that contact's info; only simple contacts get this listener.
     */
    private View.OnClickListener onAvatarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag()!=null) {
                String tag = (String) v.getTag();
                Command.VContactListCommand command = new Command.VContactListCommand(Command.CommandId.ciShowContactInfo);
                command.vid = tag;
                CommandDispatcher.getInstance().sendCommand(command);
            }
        }
    };

    /**
     * Rebuilds the adapter's input from the intent and the contact store. The only_simple_contacts
     * extra, or an empty string if it is absent, goes through Utils.checkString to give the flag.
     */
    private void bind() {
        String only_simple_str = "";
        if (getActivity()!=null && getActivity().getIntent()!=null && getActivity().getIntent().getStringExtra("only_simple_contacts")!=null) {
            only_simple_str = getActivity().getIntent().getStringExtra("only_simple_contacts");
        }
        boolean only_simple = Utils.checkString(only_simple_str);
        VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
        List<String> contactGroups = contactList.contactGroups;
        List<String> v_groupGuids = new ArrayList<String>();
        // Walks contactGroups in order and skips unknown guids, phone-book groups, black-list
        // groups and repeats, so each guid appears once in first-seen order. For example, [a, b,
        // a] gives [a, b].
        for (int i=0;i<contactGroups.size();++i) {
            VContactList.GroupItem groupItem = contactList.groups.get(contactGroups.get(i));
            if (groupItem == null || groupItem.isPhoneBookGroup() || groupItem.isBlackListGroup() || v_groupGuids.contains(groupItem.guid)) {
                continue;
            }
            v_groupGuids.add(groupItem.guid);
        }

        ArrayList<String> v_exclContacts = new ArrayList<String>();

        // When a group_chat vid is given, every non-null vid among that page's forum users is
        // excluded, so existing members are not offered again.
        if (getActivity()!=null && getActivity().getIntent()!=null && getActivity().getIntent().getStringExtra("group_chat")!=null) {
            String gvid = getActivity().getIntent().getStringExtra("group_chat");
            VContactPage vcp = VDataStore.getInstance().obtainObject(VContactPage.class, gvid);
            if (vcp != null) {
                if (vcp.forumUsers != null) {
                    for (VForumUser fu : vcp.forumUsers) {
                        if (fu == null || fu.vid == null) continue;
                        v_exclContacts.add(fu.vid);
                    }
                }
            }
        }
        mContactsAdapter.setData(only_simple, v_groupGuids, v_exclContacts);
    }

    /**
     * Dismisses any previous dialog before keeping the new one, so at most one dialog is tracked
     * at a time.
     */
    private void setDialog(AlertDialog dlg) {
        if (mDialog!=null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = dlg;
    }

    /**
     * Chooses how to return the selection from the started_for extra. A password receiver gets
     * VIDS plus PASSWD_GUID, a file receiver gets a copy of the launching intent plus VIDS, a note
     * receiver gets VIDS plus RESEND_MSG, and add_to_conference gets VIDS alone. Any other value
     * returns a copy of the launching intent with VIDS. Every branch finishes with RESULT_OK.
     */
    void confirmAndSendPasswordRecord(ArrayList<String> vids, String title) {
        String started_for = "";
        if (getActivity()!=null && getActivity().getIntent()!=null && getActivity().getIntent().getStringExtra("started_for")!=null) {
            started_for= getActivity().getIntent().getStringExtra("started_for");
        }
        if ("select_password_receiver".equals(started_for)) {
            sendPassword(vids);
        } else if ("select_file_receiver".equals(started_for)) {
            sendFile(vids);
        } else if ("select_note_receiver".equals(started_for)) {
            sendNote(vids);
        } else if ("add_to_conference".equals(started_for)) {
            doAddToConference(vids);
        } else {
            // Copying the launching intent carries its action and extras into the result alongside
            // VIDS.
            Intent intent = new Intent(getActivity().getIntent());
            intent.putStringArrayListExtra("VIDS", vids);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    private void doAddToConference(ArrayList<String> vids) {
        Intent intent = new Intent();
        intent.putExtra("VIDS", vids);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void sendFile(ArrayList<String> mSelectedContacts) {
        Intent intent = new Intent(getActivity().getIntent());
        intent.putExtra("VIDS", mSelectedContacts);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void sendNote(ArrayList<String> mSelectedContacts) {
        Intent intent = new Intent();
        intent.putExtra("VIDS", mSelectedContacts);
        if (getActivity().getIntent()!=null)
            intent.putExtra("RESEND_MSG", getActivity().getIntent().getStringExtra("RESEND_MSG"));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void sendPassword(ArrayList<String> password_vids) {

        // A null list sends nothing and leaves the activity open.
        if (password_vids==null)
            return;

        Intent intent = new Intent();
        intent.putExtra("VIDS", password_vids);
        if (getActivity().getIntent()!=null)
            intent.putExtra("PASSWD_GUID", getActivity().getIntent().getStringExtra("PASSWD_GUID"));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Runs when the send button is tapped, and again when storage permission is granted, so it
     * restarts from the intent every time.
     */
    private void processSend() {
        Intent intent = getActivity().getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();

        // The intent needs storage permission for any ACTION_SEND, text/plain included, and for
        // ACTION_SEND_MULTIPLE unless the type is text/plain. Other actions skip the check.
        // Without the permission it is requested, and onRequestPermissionsResult resumes or
        // restores the button.
        if (!(!Intent.ACTION_SEND.equals(action) &&
                (!Intent.ACTION_SEND_MULTIPLE.equals(action) || "text/plain".equals(type)) ||
            UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity()))) {
            UtilsPermissions.Storage.requestPermissions(getActivity());
            return;
        }

        // ACTION_SEND with a type goes to text or a single file. ACTION_SEND_MULTIPLE also needs
        // EXTRA_STREAM and a type. Everything else, including ACTION_SEND without a type, returns
        // the selection. For example, ACTION_SEND with "image/png" goes to confirmAndSendFile.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                confirmAndSendText(mState.mSelectedContacts, intent);
            } else {
                confirmAndSendFile(mState.mSelectedContacts, intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && intent.hasExtra(Intent.EXTRA_STREAM) && type != null) {
            confirmAndSendMultipleFiles(mState.mSelectedContacts, intent);
        } else {
            String title = null;
            if (getActivity().getIntent()!=null) {
                title = getActivity().getIntent().getStringExtra("PASSWD_TITLE");
            }
            confirmAndSendPasswordRecord(mState.mSelectedContacts, title);
        }
    }

    /**
     * Shows one row per mItems entry plus a final footer row, and reads and writes the selection
     * in mState.
     */
    class AllContactsAdapter extends RecyclerView.Adapter<AllContactsAdapter.ViewHolder> {
        /**
         * View types returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private final int CONTACT_VIEW_TYPE = 1;
        private final int GROUP_VIEW_TYPE = 2;
        private final int FOOTER_VIEW_TYPE = 3;
        /**
         * The guid list last passed to setData; setContactsFilter and header clicks pass it back
         * in to rebuild with new settings.
         */
        private List<String> mData = new ArrayList<String>();    // Группы контактов
        /**
         * Flattened rows: each item has either group set, for a header, or contact set, for a
         * contact.
         */
        private ArrayList<ContactsAdapterItem> mItems = new ArrayList<ContactsAdapterItem>();

        private Comparator<VContactList.ContactItem> contactsComparator = new Comparator<VContactList.ContactItem>() {
            @Override
            public int compare(VContactList.ContactItem o1, VContactList.ContactItem o2) {
                // Plain String.compareTo on formatted nicknames, so the order is case-sensitive
                // and uppercase sorts before lowercase: "Zoe" comes before "adam".
                return o1.formatNickName().compareTo(o2.formatNickName());
            }
        };

        /**
         * Adds or removes the vid, together with its strip view. notifyDataSetChanged rebinds
         * every row so the highlight and check icon follow the selection.
         */
        void toggleContactSelection(String vid) {
            if (mState.mSelectedContacts.contains(vid)) {
                mState.mSelectedContacts.remove(vid);
                mSelectedcontactView.removeView(mSelectedcontactView.findViewWithTag(vid));
            } else {
                mState.mSelectedContacts.add(vid);
                addToList(vid);
            }
            mReceiverCounterView.setText(String.valueOf(mState.mSelectedContacts.size()));
            notifyDataSetChanged();
            updateCABTitle();
        }

        @Override
        public int getItemCount() {
            // The extra row is the footer, which sits at position mItems.size().
            return mItems.size() + 1;
        }

        public abstract class ViewHolder extends RecyclerView.ViewHolder {
            ContactsAdapterItem mItem;
            public ViewHolder(View view)  {
                super(view);
            }

            @CallSuper
            public void bind(ContactsAdapterItem item, boolean b) {
                mItem = item;
            }
        }

        class HFViewHolder extends ViewHolder {
            HFViewHolder(View view) {
                super(view);
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean b) {
                super.bind(item, b);
            }
        }

        class GroupViewHolder extends ViewHolder {

            private ContactListGroupView mView;

            GroupViewHolder(View view) {
                super(view);
                // mView stays null if the view is not a ContactListGroupView, and bind then
                // returns early.
                if (view instanceof ContactListGroupView) {
                    mView = (ContactListGroupView)view;
                }
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean b) {
                super.bind(item, b);
                if (item == null || mView == null || item.group == null) return;
                mView.bind(item.group, false);
            }
        }

        class ContactViewHolder extends ViewHolder {
            private final int mAvatarSize;

            private final View mParentLayout;
            private final TextView nickname;
            private final TextView login;
            private final ImageView avatar;
            private final ImageView isSelectedView;
            private final ImageView statusImage;

            ContactViewHolder(View view) {
                super(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItem!=null && mItem.contact!=null) {
                            contactClicked(mItem.contact.vid);
                        }
                    }
                });

                mParentLayout = view.findViewById(R.id.parent_layout);
                nickname = (TextView) view.findViewById(R.id.contactlist_nickname);
                login = (TextView) view.findViewById(R.id.contactlist_login);
                avatar = (ImageView) view.findViewById(R.id.flatcontactlist_avatar);
                isSelectedView = (ImageView) view.findViewById(R.id.is_selected_view);
                statusImage = (ImageView) view.findViewById(R.id.contact_status);
                isSelectedView.setVisibility(View.GONE);
                // The dimension is rounded to the nearest pixel, so 47.6 becomes 48. The tile
                // drawn in bind uses this size.
                double dim = getContext().getResources().getDimension(R.dimen.list_item_contact_avatar_width);
                mAvatarSize = (int) (dim + 0.5);
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean b) {
                super.bind(item, b);
                if (item == null || item.contact == null) return;

                // Selection is shown twice: through the parent layout's selected state and through
                // the check icon set further down.
                mParentLayout.setSelected(mState.mSelectedContacts.contains(item.contact.vid));
                if (nickname != null) {
                    nickname.setText(item.contact.formatNickName());
                }

                if (login != null) {
                    login.setText(item.contact.login);
                    // Forum contacts show no login line.
                    login.setVisibility(item.contact.is_forum?View.GONE:View.VISIBLE);
                }

                // The letter tile is set on every bind, so a recycled holder never keeps the
                // previous contact's picture. The loader below replaces it only when an avatar
                // exists and the contact is not a phone contact.
                avatar.setImageDrawable(LetterTileDrawable.createLetterTileDrawable(
                        getContext(),
                        item.contact.formatNickName(),
                        item.contact.getLogin(),
                        mAvatarSize,
                        mAvatarSize,
                        item.contact.is_phone ? LetterTileDrawable.Type.Phone : LetterTileDrawable.Type.Letter));

                isSelectedView.setVisibility(mState.mSelectedContacts.contains(item.contact.vid) ? View.VISIBLE : View.GONE);

                if (!item.contact.is_phone && mImageLoader!=null && (item.contact.avatar_exists || item.contact.private_avatar_exists)) {
                    mImageLoader.loadContactImage("contactlist", item.contact, avatar, item.contact.private_avatar_exists);
                }

                // The status icon is always hidden in this list.
                statusImage.setVisibility(View.INVISIBLE);

                StatusInformation.getStatusInfo(item.contact.status);
                // The tag feeds onAvatarClick. Clearing the listener for contacts that are not
                // simple removes one a recycled holder may still carry.
                avatar.setTag(item.contact.vid);
                if (item.contact.isSimpleContact()) {
                    avatar.setOnClickListener(onAvatarClick);
                } else {
                    avatar.setOnClickListener(null);
                }
            }
        }

        // Применяем фильтр и перестраиваем список
        public void setContactsFilter(String filter) {
            mState.mContactsFilter = filter;

            ArrayList<String> exclVids = new ArrayList<String>();
            exclVids.addAll(mState.mExclContacts);
            setData(mState.mOnlySimple, mData, exclVids);
        }

        boolean isContactsFilterSet() {
            return mState.mContactsFilter != null && !mState.mContactsFilter.isEmpty();
        }

        private class ContactsAdapterItem {

            public VContactList.ContactItem contact;
            public VContactList.GroupItem group;
        }

        /**
         * Without a filter, every group gets a header, and its contacts follow only if it is
         * expanded and has vids. With a filter, no headers are added, and matching contacts of
         * every group appear whether or not the group is expanded. Groups keep their order, and
         * contacts are sorted within each group.
         */
        public void setData(boolean only_simple, List<String> v_groupGuids, ArrayList<String> v_exclContacts)  {
            mState.mOnlySimple = only_simple;

            mState.mExclContacts.clear();
            mState.mExclContacts.addAll(v_exclContacts);

            // mData is replaced by a fresh list before copying, so callers can pass the old mData
            // as v_groupGuids and the loop still iterates it.
            mData = new ArrayList<String>();

            mData.addAll(v_groupGuids);

            mItems.clear();

            for (String guid:v_groupGuids) {

                VContactList.GroupItem groupItem = VCContactList.getContactList().groups.get(guid);
                if (groupItem == null || (only_simple && groupItem.isConferenceGroup())) {
                    continue;
                }

                ContactsAdapterItem item = new ContactsAdapterItem();
                item.group = groupItem;

                if (isContactsFilterSet()) {
                    if (item.group.vids == null) continue;
                } else {
                    mItems.add(item);
                    if (item.group.vids == null || !item.group.expanded) {
                        continue;
                    }
                }

                // Index where this group's contacts start, right after its header when there is no
                // filter.
                int group_start_index = mItems.size();

                ArrayList<VContactList.ContactItem> contactList = new ArrayList<VContactList.ContactItem>();

                for (String vid:item.group.vids) {
                    if (vid == null || mState.mExclContacts.contains(vid)) {
                        continue;
                    }

                    VContactList.ContactItem contactItem = VCContactList.getContactList().getContact(vid);
                    if (contactItem == null || (only_simple && !contactItem.isSimpleContact())) {
                        continue;
                    }

                    // A contact passes if the filter occurs, ignoring case, in its nickname or in
                    // the login parsed from its vid. For example, "ann" matches the nickname
                    // "Joanna" or the login "anna.k".
                    if (isContactsFilterSet()) {
                        boolean accepted = false;
                        if ((contactItem.formatNickName() != null && contactItem.formatNickName().toLowerCase().contains(mState.mContactsFilter.toLowerCase())))
                            accepted = true;
                        VID parsed = VID.fromString(vid);
                        if ((parsed.getLogin() != null && parsed.getLogin().toLowerCase().contains(mState.mContactsFilter.toLowerCase()))) {
                            accepted = true;
                        }
                        if (!accepted)
                            continue;
                    }
                    contactList.add(contactItem);
                }

                Collections.sort(contactList, contactsComparator);

                for (VContactList.ContactItem ci:contactList) {
                    ContactsAdapterItem cai = new ContactsAdapterItem();
                    cai.contact = ci;
                    mItems.add(cai);
                }

                // убираем заголовок группы, в которой не осталось контактов
                if (!isContactsFilterSet() && group_start_index == mItems.size() && group_start_index > 0) {
                    // An expanded group whose contacts were all excluded or skipped has only its
                    // header at the end; for example, header at index 4 gives start index 5 and
                    // size 5, so index 4 is removed. Collapsed groups keep their header.
                    mItems.remove(mItems.size() - 1);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns null for any position outside mItems, including the footer position.
         */
        private ContactsAdapterItem getItem(int position) {

            if (mItems!=null && position>=0 && position<mItems.size()) {
                return mItems.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            int listSize = 1;

            if (mItems!=null) {
                listSize = mItems.size();
            }
            // The position right after the last item is the footer; the fallback to
            // GROUP_VIEW_TYPE only applies if no item exists at a position.
            if (listSize == position) {
                return FOOTER_VIEW_TYPE;
            }

            ContactsAdapterItem item = getItem(position);
            if (item != null) {
                return item.group != null ? GROUP_VIEW_TYPE : CONTACT_VIEW_TYPE;
            }

            return GROUP_VIEW_TYPE;
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, int position) {
            if (vh == null) {
                return;
            }
            if (mItems==null) {
                return;
            }
            // The footer position has no item, so the footer holder is never bound.
            ContactsAdapterItem item = getItem(position);
            if (item!=null) {
                vh.bind(item, (position >= mItems.size() - 1));
            }
        }

        @Override
        public AllContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)  {

            ViewHolder vh = null;

            if (GROUP_VIEW_TYPE == viewType) {
                ContactListGroupView view = new ContactListGroupView(getContext());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof ContactListGroupView) {
                            ContactListGroupView view = (ContactListGroupView) v;
                            String guid = view.getGuid();
                            if (guid == null) return;
                            if (!VCContactList.getContactList().groups.containsKey(guid))
                                return;
                            VContactList.GroupItem groupItem = VCContactList.getContactList().groups.get(guid);
                            if (groupItem != null) {
                                // The expanded flag lives on the shared GroupItem in
                                // VCContactList, so the toggle outlasts this adapter. The copy of
                                // the exclusions is needed for the same reason as in
                                // setContactsFilter.
                                groupItem.expanded = !groupItem.expanded;

                                ArrayList<String> exclVids = new ArrayList<String>();
                                exclVids.addAll(mState.mExclContacts);
                                setData(mState.mOnlySimple, mData, exclVids);
                            }
                        }
                    }
                });
                vh = new GroupViewHolder(view);
            } else  if (CONTACT_VIEW_TYPE == viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_flat, parent, false);
                vh = new ContactViewHolder(view);
            } else if (FOOTER_VIEW_TYPE == viewType) {
                // Every footer holder wraps the same mListViewFooter view.
                vh = new HFViewHolder(mListViewFooter);
            }
            return vh;
        }
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        // The list is rebuilt on each resume from the store and the intent, so changes made while
        // paused show up.
        super.onResume();
        ImageLoaderUtils.resume(mImageLoader);

        bind();

        // A filter kept across rotation reopens the search toolbar; the list is already filtered,
        // because setData read mState.mContactsFilter during bind.
        if (Utils.checkString(mState.mContactsFilter)) {
            showSearch();
        }
        updateCABTitle();
        if (mState.mSelectedContacts!=null) {
            // The strip is cleared before being refilled from the saved selection, so repeated
            // resumes don't duplicate the entries.
            mSelectedcontactView.removeAllViews();
            for (String vid:mState.mSelectedContacts) {
                addToList(vid);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoaderUtils.pause(mImageLoader);
    }

    private void updateCABTitle() {
        // The strip, counter and send button are visible only while at least one contact is
        // selected.
        mSelectedcontactView.setVisibility(mState.mSelectedContacts.size()>0? View.VISIBLE: View.GONE);
        mReceiverCounterView.setVisibility(mState.mSelectedContacts.size()>0? View.VISIBLE: View.GONE);
        mSendButton.setVisibility(mState.mSelectedContacts.size()>0? View.VISIBLE: View.GONE);
        mReceiverCounterView.setText(String.valueOf(mState.mSelectedContacts.size()));
    }

    private void addToList(String vid) {
        VContactList.ContactItem contact = VCContactList.getContact(vid);
        TextView tv = new TextView(getContext());
        tv.setMaxLines(1);
        tv.setTextColor(Android.getColor(getContext(), R.color.window_background));
        tv.setPadding(0, 0, Android.dpToSz(8), 0);
        // A vid missing from the contact list falls back to the login parsed from it; the tag lets
        // toggleContactSelection find this view again.
        tv.setText(contact == null ? VID.fromString(vid).getLogin() : contact.formatNickName());
        tv.setTag(vid);
        // Inserting at index 0 puts the most recently selected contact first in the strip.
        mSelectedcontactView.addView(tv, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On grant, processSend reruns from the start. On denial, the loading state set by the
        // send tap is reversed and an error is shown.
        if (requestCode == UtilsPermissions.Storage.requestId()) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                processSend();
            } else {
                mSendButton.setEnabled(true);
                mLoadingLayout.setVisibility(View.GONE);
                mSendButton.setVisibility(View.VISIBLE);
                mReceiverCounterView.setVisibility(View.VISIBLE);
                UtilsPermissions.Storage.showMissingPermissionError(getActivity());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void contactClicked(String vid) {
        if (vid!=null) {
            mContactsAdapter.toggleContactSelection(vid);
        }
    }

    /**
     * Sends one ciSend command to a single vid, then finishes with RESULT_OK; confirmAndSendText
     * calls it once per receiver.
     */
    private void sendText(String vid, String text) {
        Command.VContactListCommand command = new Command.VContactListCommand(Command.CommandId.ciSend);
        command.content = text;
        command.vid = vid;
        CommandDispatcher.getInstance().sendCommand(command);

        Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Splits paths with Utils.isImage. Exactly one image and nothing else goes through the image
     * editor first; any other mix is sent unchanged. For example, [a.jpg] opens the editor, while
     * [a.jpg, b.jpg] and [a.jpg, b.pdf] are sent directly.
     */
    private void sendFiles(ArrayList<String> names, ArrayList<String> receivers, ArrayList<String> pathFiles, boolean removeFileAfterSend) {
        if (pathFiles == null) return;
        final ArrayList<String> filesToSend = new ArrayList<String>();
        ArrayList<String> singleImages = new ArrayList<String>();

        for (String path:pathFiles) {
            if (!Utils.isImage(path))
                filesToSend.add(path);
            else
                singleImages.add(path);
        }

        if (singleImages.size()==1 && filesToSend.size()==0) {
            // The pending send is stored in mState with an empty file list; onActivityResult
            // appends the edited image to it before sending.
            mState.mNames = names;
            mState.mReceivers = receivers;
            mState.mFilesToSend = filesToSend;
            mState.mRemoveAfterSend = removeFileAfterSend;

            GalleryImageEditorActivity.SelectedFiles selectedFiles = GalleryPhotosBrowserActivity.makeSelectedFiles(singleImages.get(0), getActivity());

            // If no SelectedFiles can be made for the image, nothing is sent.
            if (selectedFiles == null) return;

            Intent intent = new Intent(getActivity(), GalleryImageEditorActivity.class);

            intent.putExtra("SelectedFiles", selectedFiles);
            intent.putExtra("HideSelectedImagesView", true);
            intent.putExtra("HideQualitySelection", true);
            intent.putExtra("SendButtonTitle", "OK");
            startActivityForResult(intent, EDIT_PHOTO_REQUEST_CODE);
        } else {
            sendFilesPrivate(names, receivers, pathFiles, removeFileAfterSend);
        }
    }

    /**
     * Sends one ciSendFiles command per non-null receiver, each sharing the same file list and
     * removal flag. The activity finishes with RESULT_OK only while the fragment is still
     * attached.
     */
    private void sendFilesPrivate(ArrayList<String> names, ArrayList<String> receivers, ArrayList<String> filesToSend, boolean remove_files_after_send) {
        for (String vid:receivers) {
            if (vid==null)
                continue;
            Command.VContactListCommand command = new Command.VContactListCommand(Command.CommandId.ciSendFiles);
            command.files = filesToSend;
            command.vid = vid;
            command.remove_files_after_send = remove_files_after_send;
            CommandDispatcher.getInstance().sendCommand(command);
        }
        Intent intent = new Intent();
        if (getActivity()!=null) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    void confirmAndSendText(ArrayList<String> receivers, Intent intent) {
    	String text = intent.getStringExtra(Intent.EXTRA_TEXT);

        // Text comes only from EXTRA_TEXT; without it nothing is sent and the loading state stays
        // on.
        if (text != null) {
        	for (String vid:receivers) {
                sendText(vid, text);
            }
        }
    }

    void confirmAndSendFiles(ArrayList<String> receivers, ArrayList<Uri> fileUris) {
        if (fileUris==null) return;

        // The receivers are copied so the task keeps its own list even if the selection changes
        // while it copies files.
        new SendFilesTask(new ArrayList<String>(receivers), fileUris).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == EDIT_PHOTO_REQUEST_CODE) {
           int editStatus = data.getIntExtra("Cancellation", 0);
           // A "Cancellation" value of 1 closes the activity without sending anything. A "Resume"
           // value of 1 (Back in the editor) sends nothing either and gives the send button back,
           // as a denied permission does.
           if (editStatus == 1) {
              getActivity().finish();
           } else if (data.getIntExtra(GalleryImageEditorActivity.RESULT_RESUME, 0) == 1) {
              mSendButton.setEnabled(true);
              mLoadingLayout.setVisibility(View.GONE);
              mSendButton.setVisibility(View.VISIBLE);
              mReceiverCounterView.setVisibility(View.VISIBLE);
           } else {
              // Otherwise the edited file is read from SelectedFiles and shrunk when
              // ReducePhotoStatus is true, which is also the default; only the first resulting
              // path is used.
              GalleryImageEditorActivity.SelectedFiles selectedFiles = data.getParcelableExtra("SelectedFiles");
              ArrayList<String> filesResult = selectedFiles.getSelectedFilesResult(data.getBooleanExtra("ReducePhotoStatus", true), getActivity());
              if (data.getBooleanExtra("ReducePhotoStatus", true)) {
                 filesResult = GalleryPhotosBrowserActivity.reduceImagesSize(filesResult, getContext());
              }

              String imagePath = null;
              if ( filesResult != null && filesResult.size() > 0 ) {
                 imagePath = filesResult.get(0);
              }

              // The pending list is the empty one stored by sendFiles, so the final send carries
              // just the edited image to the saved receivers.
              mState.mFilesToSend.add(imagePath);
              sendFilesPrivate(mState.mNames, mState.mReceivers, mState.mFilesToSend, mState.mRemoveAfterSend);
           }
        }
        // super runs for every result, including the editor result handled above.
        super.onActivityResult(requestCode, resultCode, data);
     }

    void confirmAndSendMultipleFiles(ArrayList<String> receivers, Intent intent) {
        if (receivers!=null && intent!=null) {
            // All EXTRA_STREAM URIs go to confirmAndSendFiles; a missing extra gives null, which
            // confirmAndSendFiles ignores.
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            confirmAndSendFiles(receivers, fileUris);
        }
    }

    void confirmAndSendFile(ArrayList<String> receivers, Intent intent) {
        if (receivers == null || intent == null) return;

        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (fileUri!=null) {
            // A single EXTRA_STREAM is wrapped in a one-element list so single and multiple shares
            // take the same path.
            ArrayList<Uri> fileUris = new ArrayList<Uri>();
            fileUris.add(fileUri);
            confirmAndSendFiles(receivers, fileUris);
        }
    }

    /**
     * Copies shared URIs to temporary files off the main thread, then sends them from
     * onPostExecute on the main thread; the Long result is always 0.
     */
    private class SendFilesTask extends AsyncTask<Integer, Integer, Long> {
        private ArrayList<String> mNames;
        private ArrayList<Uri> mUris;
        private ArrayList<String> mFilesToSend = new ArrayList<String>();
       private ArrayList<String> mReceivers;

        SendFilesTask(ArrayList<String> receivers, ArrayList<Uri> uris) {
            super();
            mReceivers = receivers;
            mUris = uris;
        }

        @Override
        protected Long doInBackground(Integer... arg) {
            // mNames gets an entry for every URI, even a null name, but mFilesToSend gets only
            // URIs with both a name and a copy. Three URIs with one failed copy give three names
            // and two files.
            mNames = new ArrayList<String>();
            // With no receivers or no URIs nothing is copied, and sendFiles receives an empty file
            // list.
            if (mUris!=null && mReceivers!=null && mReceivers.size()>0) {
                mFilesToSend = new ArrayList<String>();
                for (Uri uri:mUris) {
                    String sFileName = FilesUtils.getFileNameFromUri(getActivity(), uri);

                    mNames.add(sFileName);
                    String new_name = FilesUtils.getTmpFileCopy(getActivity(), uri, sFileName);

                    if (sFileName != null && new_name != null) {
                        mFilesToSend.add(new_name);
                    }
                }
            }
            return (long)0;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Passes true for removal because every file here is a temporary copy made in
            // doInBackground. A fragment that left its activity meanwhile (the screen was turned)
            // sends nothing; the new one offers the send button again.
            if (isAdded())
                sendFiles(mNames, mReceivers, mFilesToSend, true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }
 }
