/*
 * Shows and edits the security settings of one contact, found through the "VID" intent extra, with
 * one set of rows for a simple contact and another for a forum. initView chooses which rows are
 * visible, setListeners wires them up, and bind copies the contact's fields into summaries and
 * switches. Each user action goes through a Handler that cancels and reposts a Runnable 300 ms
 * later. Rapid repeats therefore collapse into one run, which builds a VContactSecurityCommand and
 * sends it through CommandDispatcher. While started, the activity listens to VDataStore and
 * rebinds when the contact list changes.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.Const.AuthStatuses;
import com.belmedex.client.R;
import com.belmedex.client.StatusInformation;
import com.belmedex.client.dialogs.BurningModeDialog;
import com.belmedex.client.dialogs.ForceStatusDialog;
import com.belmedex.client.dialogs.GroupChatNotificationsPermissionDialog;
import com.belmedex.client.dialogs.GroupChatWritePermissionDialog;
import com.belmedex.client.dialogs.HiddenContactUnlockCode;
import com.belmedex.client.dialogs.NotificationsDialog;
import com.belmedex.client.dialogs.VisibilityDialog;
import com.belmedex.client.dialogs.WhoCanStartAConferenceDialog;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCContact;
import com.belmedex.client.utils.core.VCContactList;

/**
 * Implements VDataChangeListener so VDataStore can push contact list changes; it is registered
 * only from onStart through onStop.
 */
public class ContactSecurityActivity extends BaseActivity implements VDataChangeListener {
    public static final String LOG_TAG = "SecurityActivity";

    /**
     * Contact being edited. onDataChange replaces it on each contact list change, and a null value
     * finishes the activity. Runnables and listeners read its vid when they fire, not when they
     * are posted.
     */
    private VContactList.ContactItem mContact;
    /**
     * True when the signed-in account's vid string equals the contact's owner_str. For a forum,
     * this or moderator status reveals the permission rows in initView.
     */
    private boolean mIsSelfContact = false;

    private LinearLayout mAuthButtonsLayout;
    private Button mAuthGrantButton;
    private Button mAuthRequestButton;
    private Button mAuthDeclineButton;
    private TextView mAuthTitle;
    private View mAuthDividerView;

    private FrameLayout mBlackListLayout;
    private SwitchCompat mBlackListSwitch;

    private FrameLayout mVisibilityLayout;
    private TextView mVisibilitySummary;

    private FrameLayout mFixedStatusLayout;
    private TextView mFixedStatusSummary;

    private FrameLayout mHideMyIpWhenCallingLayout;
    private SwitchCompat mHideMyIpWhenCallingSwitch;

    private FrameLayout mReadConfirmationLayout;
    private SwitchCompat mReadConfirmationSwitch;

    private FrameLayout mNotificationModeLayout;
    private TextView mNotificationModeSummary;
    /**
     * Dialog returned by VCContact.setNotificationMode. It is held only so onDestroy can dismiss
     * it, because dismissAll does not check this field.
     */
    private NotificationsDialog mNotificationsDialog;
    /**
     * Each Handler here is created with the no-argument constructor during field initialization.
     * It therefore posts to the looper of the thread that builds the activity, and its paired
     * Runnable runs on that thread.
     */
    private Handler mSetNotificationsModeHandler = new Handler();
    private Runnable mSetNotificationsModeRunnable = new Runnable() {
        @Override
        public void run() {
            // Unlike the other dialog runnables, this one does not call dismissAll first.
            mNotificationsDialog = VCContact.setNotificationMode(getSupportFragmentManager(), mContact);
        }
    };

    private FrameLayout mWhoCanSeeReadConfirmationsLayout;
    private TextView mWhoCanSeeReadConfirmationsSummary;
    private FrameLayout mWhoCanWriteMessagesToChatLayout;
    private TextView mWhoCanWriteMessagesToChatSummary;

    private FrameLayout mStartConferenceLayout;
    private TextView mStartConferenceSummary;
    private Handler mSetForumMediaConferenceModeHandler = new Handler();
    private Runnable mSetForumMediaConferenceModeRunnable = new Runnable() {
        @Override
        public void run() {
            // Closes the other tracked settings dialogs first, so at most one of them is on screen
            // when this one opens.
            dismissAll();
            mWhoCanStartAConferenceDialog = new WhoCanStartAConferenceDialog();
            mWhoCanStartAConferenceDialog.setContact(mContact);
            mWhoCanStartAConferenceDialog.setListener(new WhoCanStartAConferenceDialog.OnModeSetListener() {
                @Override
                public void updateWhoCanMode(Integer mode) {
                    // Updates the local contact before sending, so the bind(false) right after
                    // shows the new summary without waiting for a data change. Example: choosing
                    // mode 2 stores 2, sends CiSetForumMediaConfActiveMode with 2, and
                    // bindWhoCanStartAConference then shows the moderators-only text.
                    mContact.forum_mediaconf_active_mode = mode;
                    Command.VContactSecurityCommand cmd =
                            new Command.VContactSecurityCommand(Command.CommandId.CiSetForumMediaConfActiveMode,
                                    mContact.vid);
                    cmd.forum_mediaconf_active_mode = mode;
                    CommandDispatcher.getInstance().sendCommand(cmd);
                    bind(false);
                }
            });
            mWhoCanStartAConferenceDialog.show(getSupportFragmentManager(), "ForumMediaConferenceModeDialog");
        }
    };
    /**
     * Kept in a field so dismissAll can close it when another dialog opens or the activity stops.
     */
    private WhoCanStartAConferenceDialog mWhoCanStartAConferenceDialog;
    private Handler mSetWhoCanWriteMessagesToChatModeHandler = new Handler();
    private Runnable mSetWhoCanWriteMessagesToChatModeRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAll();
            mGroupChatWritePermissionDialog = new GroupChatWritePermissionDialog();
            mGroupChatWritePermissionDialog.setContact(mContact);
            mGroupChatWritePermissionDialog.setListener(new GroupChatWritePermissionDialog.OnModeSetListener() {
                @Override
                public void updateWhoCanMode(Integer mode) {
                    // Same order as the conference mode: local field, then command, then a partial
                    // rebind. Mode 0 then shows the any-member text and mode 1 the
                    // moderators-and-selected text.
                    mContact.group_chat_write_permission = mode;
                    Command.VContactSecurityCommand cmd =
                            new Command.VContactSecurityCommand(Command.CommandId.CiSetGroupChatWritePermission,
                                    mContact.vid);
                    cmd.group_chat_write_permission = mode;
                    CommandDispatcher.getInstance().sendCommand(cmd);
                    bind(false);
                }
            });
            mGroupChatWritePermissionDialog.show(getSupportFragmentManager(), "GroupChatWritePermissionDialog");
        }
    };
    private Handler mSetWhoCanSeeReadConfirmationsHandler = new Handler();
    private Runnable mSetWhoCanSeeReadConfirmationsRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAll();
            mGroupChatNotificationsPermissionDialog = new GroupChatNotificationsPermissionDialog();
            mGroupChatNotificationsPermissionDialog.setContact(mContact);
            mGroupChatNotificationsPermissionDialog.setListener(new GroupChatNotificationsPermissionDialog.OnModeSetListener() {
                @Override
                public void updateWhoCanMode(Integer mode) {
                    // After bind(false), mode 0 shows the any-member text and mode 1 the
                    // moderators-only text in the read-confirmations row.
                    mContact.who_can_see_group_chat_notifications = mode;
                    Command.VContactSecurityCommand cmd =
                            new Command.VContactSecurityCommand(Command.CommandId.CiSetWhoCanSeeGroupChatNotifications,
                                    mContact.vid);
                    cmd.who_can_see_group_chat_notifications = mode;
                    CommandDispatcher.getInstance().sendCommand(cmd);
                    bind(false);
                }
            });
            mGroupChatNotificationsPermissionDialog.show(getSupportFragmentManager(), "GroupChatNotificationsPermissionDialog");
        }
    };


    private GroupChatNotificationsPermissionDialog mGroupChatNotificationsPermissionDialog;
    private GroupChatWritePermissionDialog mGroupChatWritePermissionDialog;

    private FrameLayout mHideOldHistoryLayout;
    private SwitchCompat mHideOldHistorySwitch;
    private Handler mHideOldHistoryHandler = new Handler();
    private Runnable mHideOldHistoryRunnable = new Runnable() {
        @Override
        public void run() {
            Command.VContactSecurityCommand cmd =
                    new Command.VContactSecurityCommand(Command.CommandId.CiForumHideOldHistory, mContact.vid);
            // Reads the switch when the runnable fires, not when it was clicked. Two quick taps
            // within 300 ms therefore send a single command carrying the final state.
            cmd.hide = mHideOldHistorySwitch.isChecked();
            CommandDispatcher.getInstance().sendCommand(cmd);
        }
    };

    private FrameLayout mEnableInvitationsLayout;
    private SwitchCompat mEnableInvitationsSwitch;
    private Handler mEnableForumInvitesHandler = new Handler();
    private Runnable mEnableForumInvitesRunnable = new Runnable() {
        @Override
        public void run() {
            Command.VContactSecurityCommand cmd =
                    new Command.VContactSecurityCommand(Command.CommandId.CiSetForumInviteEnabled, mContact.vid);
            // The switch state at run time becomes forum_invite_enabled. The dependent
            // moderators-only row is enabled immediately by the click listener, not here.
            cmd.forum_invite_enabled = mEnableInvitationsSwitch.isChecked();
            CommandDispatcher.getInstance().sendCommand(cmd);
        }
    };

    private FrameLayout mOnlyModeratorsCanInviteLayout;
    private SwitchCompat mOnlyModeratorsCanInviteSwitch;
    private Handler mOnlyModeratorsCanInviteHandler = new Handler();
    private Runnable mOnlyModeratorsCanInviteRunnable = new Runnable() {
        @Override
        public void run() {
            Command.VContactSecurityCommand cmd =
                    new Command.VContactSecurityCommand(Command.CommandId.CiSetForumInviteByModerOnly, mContact.vid);
            // Sent as its own command, whatever the invitations setting. The row's click listener
            // forwards taps to this switch only while the switch is enabled.
            cmd.forum_invite_by_moder_only = mOnlyModeratorsCanInviteSwitch.isChecked();
            CommandDispatcher.getInstance().sendCommand(cmd);
        }
    };

    private FrameLayout mMessagesBurningLayout;
    private TextView mMessagesBurningSummary;
    private BurningModeDialog mGlobalBurningModeDialog;
    private Handler mShowMessagesBurningDialogHandler = new Handler();
    private Runnable mShowMessagesBurningDialogRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAll();
            mGlobalBurningModeDialog = new BurningModeDialog();
            // The second argument is true here and false in the per-contact burning dialog. Apart
            // from the period and the tag, that is the only difference in how the two
            // BurningModeDialog instances are set up.
            mGlobalBurningModeDialog.setContact(mContact, true);
            mGlobalBurningModeDialog.setListener(new BurningModeDialog.OnBurningModeSetListener() {
                @Override
                public void updateBurningPeriod(int global_burning_period) {
                    // A period of 0 turns global burning off and any other value turns it on.
                    // Example: picking 60 shows the 60 entry of mBurningModeSummary and sends
                    // global_burning_mode true with global_burning_period 60. The summary is
                    // updated before sending, but the contact's own fields are not changed here.
                    bindGlobalBurningMode(global_burning_period != 0, global_burning_period);
                    Command.VContactSecurityCommand cmd =
                            new Command.VContactSecurityCommand(Command.CommandId.CiSetGlobalBurningMode, mContact.vid);
                    cmd.global_burning_mode = global_burning_period != 0;
                    cmd.global_burning_period = global_burning_period;
                    CommandDispatcher.getInstance().sendCommand(cmd);
                }
            });
            // Preloads the dialog with the stored period so it opens on the current choice.
            if(mContact != null) {
                mGlobalBurningModeDialog.setPeriod(mContact.global_burning_period);
            }
            mGlobalBurningModeDialog.show(getSupportFragmentManager(), "BurningMessagesDialog");
        }
    };


    private FrameLayout mBurningModeLayout;
    private BurningModeDialog mBurningModeDialog;
    private TextView mBurningModeSummaryView;
    private Handler mShowBurningModeDialogHandler = new Handler();
    private Runnable mShowBurningModeDialogRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAll();
            mBurningModeDialog = new BurningModeDialog();
            mBurningModeDialog.setContact(mContact, false);
            mBurningModeDialog.setListener(new BurningModeDialog.OnBurningModeSetListener() {
                @Override
                public void updateBurningPeriod(int burning_period) {
                    // Same rule as the global dialog: 0 means off. Example: picking 0 sends
                    // burning_mode false and burning_period 0, and bindBurningMode shows the
                    // disabled text.
                    bindBurningMode(burning_period != 0, burning_period);
                    Command.VContactSecurityCommand cmd =
                            new Command.VContactSecurityCommand(Command.CommandId.ciSetBurningMode, mContact.vid);
                    cmd.burning_mode = burning_period != 0;
                    cmd.burning_period = burning_period;
                    CommandDispatcher.getInstance().sendCommand(cmd);
                }
            });
            if(mContact != null) {
                mBurningModeDialog.setPeriod(mContact.burning_period);
            }
            mBurningModeDialog.show(getSupportFragmentManager(), "BurningModeDialog");
        }
    };

    private Handler mBlackListChangedHandler = new Handler();
    private Runnable mBlackListChangedRunnable = new Runnable() {
        @Override
        public void run() {
            Command.VContactSecurityCommand cmd =
                    new Command.VContactSecurityCommand(Command.CommandId.ciSetBlacklistMode, mContact.vid);
            // Sends the switch state as it stands after the 300 ms delay.
            cmd.blacklist = mBlackListSwitch.isChecked();
            CommandDispatcher.getInstance().sendCommand(cmd);
        }
    };

    private Handler mHideMyIPChangedHandler = new Handler();
    private Runnable mHideMyIPChangedRunnable = new Runnable() {
        @Override
        public void run() {
            Command.VContactSecurityCommand cmd =
                    new Command.VContactSecurityCommand(Command.CommandId.ciSetDirectTunnelMode, mContact.vid);
            // The switch means hiding the IP, while the command field is direct_tunnel, so the
            // value is inverted. A checked switch sends direct_tunnel false, and bind(true)
            // applies the same inversion when it sets the switch.
            cmd.direct_tunnel = !mHideMyIpWhenCallingSwitch.isChecked();
            CommandDispatcher.getInstance().sendCommand(cmd);
        }
    };

    private Handler mReadConfirmationHandler = new Handler();
    private Runnable mReadConfirmationRunnable = new Runnable() {
        @Override
        public void run() {
            Command.VContactSecurityCommand cmd =
                    new Command.VContactSecurityCommand(Command.CommandId.CiSetReadConfirmationEnabled, mContact.vid);
            cmd.is_read_confirmation_enabled = mReadConfirmationSwitch.isChecked();
            CommandDispatcher.getInstance().sendCommand(cmd);
        }
    };

    private VisibilityDialog mVisibilityDialog;
    private Handler mShowVisibilityDialogHandler = new Handler();
    private Runnable mShowVisibilityDialogRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAll();
            mVisibilityDialog = new VisibilityDialog();
            mVisibilityDialog.setContact(mContact);
            mVisibilityDialog.setListener(new VisibilityDialog.OnVisibilitySetListener() {
                @Override
                public void updateVisibility(Integer visibility) {
                    // Updates the summary from the chosen value before sending ciSetVisibility.
                    // The contact's visibility field itself is left for the next data change.
                    bindVisibility(visibility);
                    Command.VContactSecurityCommand cmd =
                            new Command.VContactSecurityCommand(Command.CommandId.ciSetVisibility, mContact.vid);
                    cmd.visibility = visibility;
                    CommandDispatcher.getInstance().sendCommand(cmd);
                }
            });
            mVisibilityDialog.show(getSupportFragmentManager(), "VisibilityDialog");
        }
    };

    private ForceStatusDialog mForceStatusDialog;
    private Handler mForceStatusDialogHandler = new Handler();
    private Runnable mForceStatusDialogRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAll();
            mForceStatusDialog = new ForceStatusDialog();
            mForceStatusDialog.setContact(mContact);
            mForceStatusDialog.setListener(new ForceStatusDialog.OnFixStatusSetListener() {
                @Override
                public void updateStatus(Integer status) {
                    // A status of -1 from the dialog means no fixed status: force_status_enabled
                    // becomes false and bindForceStatus shows the disabled text, while -1 is still
                    // stored and sent as force_status. Any other value enables the fixed status
                    // with that code.
                    mContact.force_status_enabled = status != -1;
                    mContact.force_status = status;
                    bindForceStatus();
                    Command.VContactSecurityCommand cmd =
                            new Command.VContactSecurityCommand(Command.CommandId.ciSetForceStatus, mContact.vid);
                    cmd.force_status_enabled = status != -1;
                    cmd.force_status = status;
                    CommandDispatcher.getInstance().sendCommand(cmd);
                }
            });
            mForceStatusDialog.show(getSupportFragmentManager(), "ForceStatusDialog");
        }
    };

    private FrameLayout mHiddenContactLayout;
    private SwitchCompat mHiddenContactSwitch;
    /**
     * Unlock code dialog, created fresh each time the hidden switch is checked and kept so
     * dismissAll can close it.
     */
    private HiddenContactUnlockCode mHiddenContactUnlockCode;
    private Handler mHiddenContactChangedHandler = new Handler();
    private Runnable mHiddenContactChangedRunnable = new Runnable() {
        @Override
        public void run() {
            // Turning hidden mode on needs an unlock code. A checked switch therefore only opens
            // the code dialog, and the command is sent from its listener. Turning it off sends
            // hidden_mode false at once, with no code.
            if(mHiddenContactSwitch.isChecked()) {
                showHiddenContactUnlockCodeDialog();
            }
            else {
                Command.VContactSecurityCommand cmd =
                        new Command.VContactSecurityCommand(Command.CommandId.ciSetHiddenMode, mContact.vid);
                cmd.hidden_mode = false;
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        }
    };

    /**
     * Set only in onBackPressed. When it is true, onDestroy sends ciHide for the contact, so
     * leaving through finish() alone, as the home menu item does, skips that command.
     */
    private boolean mCloseOnDestroy = false;

    /**
     * Maps a burning period to its summary string resource. A period with no entry reads back as 0
     * from SparseIntArray.get, and the burning bind methods then fall back to the disabled text;
     * the explicit 0 entry gives that text too. The map is public and static, so every instance
     * shares it.
     */
    public static final SparseIntArray mBurningModeSummary = new SparseIntArray();
    static {
        mBurningModeSummary.put(0, R.string.contact_security_disabled);
        mBurningModeSummary.put(1, R.string.time_to_live_1_min);
        mBurningModeSummary.put(5, R.string.time_to_live_5_mins);
        mBurningModeSummary.put(15, R.string.time_to_live_15_mins);
        mBurningModeSummary.put(30, R.string.time_to_live_30_mins);
        mBurningModeSummary.put(60, R.string.time_to_live_1_hour);
        mBurningModeSummary.put(180, R.string.time_to_live_3_hours);
        mBurningModeSummary.put(360, R.string.time_to_live_6_hours);
        mBurningModeSummary.put(720, R.string.time_to_live_12_hours);
        mBurningModeSummary.put(1440, R.string.time_to_live_1_day);
        mBurningModeSummary.put(4320, R.string.time_to_live_3_days);
        mBurningModeSummary.put(10080, R.string.time_to_live_1_week);
        mBurningModeSummary.put(43200, R.string.time_to_live_1_month);
        mBurningModeSummary.put(129600, R.string.time_to_live_3_months);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_security);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        toolbar.setTitle(R.string.contact_security_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the toolbar arrow through onBackPressed, so mCloseOnDestroy is set. The
                // home menu item calls finish directly instead.
                getActivity().onBackPressed();
            }
        });

        mAuthTitle = findViewById(R.id.auth_title);
        mAuthButtonsLayout = findViewById(R.id.auth_buttons_layout);
        mAuthGrantButton = findViewById(R.id.grant_button);
        mAuthRequestButton = findViewById(R.id.request_button);
        mAuthDeclineButton = findViewById(R.id.decline_button);
        mAuthDividerView = findViewById(R.id.auth_divider);

        mEnableInvitationsLayout = findViewById(R.id.enable_invitations_layout);
        mEnableInvitationsSwitch = findViewById(R.id.enable_invitations_switch);

        mOnlyModeratorsCanInviteLayout = findViewById(R.id.only_moderators_can_invite_layout);
        mOnlyModeratorsCanInviteSwitch = findViewById(R.id.only_moderators_can_invite_switch);

        mStartConferenceLayout = findViewById(R.id.start_conference_layout);
        mStartConferenceSummary = findViewById(R.id.start_conference_summary_view);
        mWhoCanWriteMessagesToChatLayout = findViewById(R.id.who_can_write_messages_to_chat_layout);
        mWhoCanWriteMessagesToChatSummary = findViewById(R.id.who_can_write_messages_to_chat_summary_view);
        mWhoCanSeeReadConfirmationsLayout = findViewById(R.id.who_can_see_read_confirmations_layout);
        mWhoCanSeeReadConfirmationsSummary = findViewById(R.id.who_can_see_read_confirmations_summary_view);

        mHideOldHistoryLayout = findViewById(R.id.hide_old_history_layout);
        mHideOldHistorySwitch = findViewById(R.id.hide_old_history_switch);

        mBlackListLayout = findViewById(R.id.blacklist_layout);
        mBlackListSwitch = findViewById(R.id.blacklist_switch);

        mVisibilityLayout = findViewById(R.id.visibility_layout);
        mVisibilitySummary = findViewById(R.id.visibility_summary_view);

        mFixedStatusLayout = findViewById(R.id.fixed_status_layout);
        mFixedStatusSummary = findViewById(R.id.fixed_status_summary_view);

        mHideMyIpWhenCallingLayout = findViewById(R.id.hide_my_ip_when_calling_layout);
        mHideMyIpWhenCallingSwitch = findViewById(R.id.hide_my_ip_when_calling_switch);

        mReadConfirmationLayout = findViewById(R.id.read_confirmation_layout);
        mReadConfirmationSwitch = findViewById(R.id.read_confirmation_switch);

        mNotificationModeLayout = findViewById(R.id.notification_mode_layout);
        mNotificationModeSummary = findViewById(R.id.notification_mode_summary_view);

        mMessagesBurningLayout = findViewById(R.id.messages_burning_layout);
        mMessagesBurningSummary = findViewById(R.id.messages_burning_summary_view);

        mBurningModeLayout = findViewById(R.id.burning_mode_layout);
        mBurningModeSummaryView = findViewById(R.id.burning_mode_summary_view);

        mHiddenContactLayout = findViewById(R.id.hidden_contact_layout);
        mHiddenContactSwitch = findViewById(R.id.hidden_contact_switch);

        // The contact id arrives as the "VID" string extra. getExtras() is dereferenced directly,
        // so the launching intent must carry extras.
        mContact = VCContactList.getContact(getIntent().getExtras().getString("VID"));


        // With no matching contact the activity finishes. The floating-window setup below still
        // runs, because finish() does not return from onCreate.
        if (mContact == null) {
            this.finish();
        }
        else {
            toolbar.setSubtitle(mContact.formatNickName());
            // Compares the account's vid with owner_str, so a true value means the signed-in
            // account owns this contact entry.
            mIsSelfContact = VCAccount.getVidStr().equals(mContact.owner_str);
            initView();
        }

        if(shouldBeFloatingWindow()) {
            setupFloatingWindow();
        }
    }

    /**
     * Hides the rows it manages, then reveals those that apply. A simple contact gets its set; a
     * forum gets notifications, burning, messages burning and hidden rows, plus permission rows
     * for its owner or a moderator. Any other contact kind finishes the activity, though
     * setListeners and bind(true) still run afterwards.
     */
    private void initView() {
        mAuthTitle.setVisibility(View.GONE);
        mAuthButtonsLayout.setVisibility(View.GONE);
        mAuthGrantButton.setVisibility(View.GONE);
        mAuthRequestButton.setVisibility(View.GONE);
        mAuthDeclineButton.setVisibility(View.GONE);
        mAuthDividerView.setVisibility(View.GONE);

        mEnableInvitationsLayout.setVisibility(View.GONE);
        mEnableInvitationsSwitch.setVisibility(View.GONE);
        mOnlyModeratorsCanInviteLayout.setVisibility(View.GONE);
        mOnlyModeratorsCanInviteSwitch.setVisibility(View.GONE);
        mStartConferenceLayout.setVisibility(View.GONE);
        mStartConferenceSummary.setVisibility(View.GONE);
        mWhoCanWriteMessagesToChatLayout.setVisibility(View.GONE);
        mWhoCanWriteMessagesToChatSummary.setVisibility(View.GONE);
        mWhoCanSeeReadConfirmationsLayout.setVisibility(View.GONE);
        mWhoCanSeeReadConfirmationsSummary.setVisibility(View.GONE);
        mHideOldHistoryLayout.setVisibility(View.GONE);
        mHideOldHistorySwitch.setVisibility(View.GONE);

        mBlackListLayout.setVisibility(View.GONE);
        mBlackListSwitch.setVisibility(View.GONE);
        mVisibilityLayout.setVisibility(View.GONE);
        mVisibilitySummary.setVisibility(View.GONE);
        mFixedStatusLayout.setVisibility(View.GONE);
        mFixedStatusSummary.setVisibility(View.GONE);
        mHideMyIpWhenCallingLayout.setVisibility(View.GONE);
        mHideMyIpWhenCallingSwitch.setVisibility(View.GONE);

        // notifications

        mNotificationModeLayout.setVisibility(View.GONE);
        mNotificationModeSummary.setVisibility(View.GONE);

        mMessagesBurningLayout.setVisibility(View.GONE);
        mMessagesBurningSummary.setVisibility(View.GONE);

        mBurningModeLayout.setVisibility(View.GONE);
        mBurningModeSummaryView.setVisibility(View.GONE);
        mHiddenContactLayout.setVisibility(View.GONE);
        mHiddenContactSwitch.setVisibility(View.GONE);

        // isSimpleContact is tested before is_forum, so a contact matching both is treated as
        // simple; bind uses the same order.
        if (mContact.isSimpleContact()) {
            mAuthTitle.setVisibility(View.VISIBLE);
            mAuthButtonsLayout.setVisibility(View.VISIBLE);
            mAuthGrantButton.setVisibility(View.VISIBLE);
            mAuthRequestButton.setVisibility(View.VISIBLE);
            mAuthDeclineButton.setVisibility(View.VISIBLE);
            mAuthDividerView.setVisibility(View.VISIBLE);

            mBlackListLayout.setVisibility(View.VISIBLE);
            mBlackListSwitch.setVisibility(View.VISIBLE);
            mVisibilityLayout.setVisibility(View.VISIBLE);
            mVisibilitySummary.setVisibility(View.VISIBLE);
            mFixedStatusLayout.setVisibility(View.VISIBLE);
            mFixedStatusSummary.setVisibility(View.VISIBLE);
            mHideMyIpWhenCallingLayout.setVisibility(View.VISIBLE);
            mHideMyIpWhenCallingSwitch.setVisibility(View.VISIBLE);

            mNotificationModeLayout.setVisibility(View.VISIBLE);
            mNotificationModeSummary.setVisibility(View.VISIBLE);

            mBurningModeLayout.setVisibility(View.VISIBLE);
            mBurningModeSummaryView.setVisibility(View.VISIBLE);

            mHiddenContactLayout.setVisibility(View.VISIBLE);
            mHiddenContactSwitch.setVisibility(View.VISIBLE);
        } else if(mContact.is_forum) {
            // Other forum members never see these permission rows.
            if(mIsSelfContact || mContact.is_forum_moderator) {
                mEnableInvitationsLayout.setVisibility(View.VISIBLE);
                mEnableInvitationsSwitch.setVisibility(View.VISIBLE);
                mOnlyModeratorsCanInviteLayout.setVisibility(View.VISIBLE);
                mOnlyModeratorsCanInviteSwitch.setVisibility(View.VISIBLE);
                mStartConferenceLayout.setVisibility(View.VISIBLE);
                mStartConferenceSummary.setVisibility(View.VISIBLE);
                mWhoCanWriteMessagesToChatLayout.setVisibility(View.VISIBLE);
                mWhoCanWriteMessagesToChatSummary.setVisibility(View.VISIBLE);
                mWhoCanSeeReadConfirmationsLayout.setVisibility(View.VISIBLE);
                mWhoCanSeeReadConfirmationsSummary.setVisibility(View.VISIBLE);
                mHideOldHistoryLayout.setVisibility(View.VISIBLE);
                mHideOldHistorySwitch.setVisibility(View.VISIBLE);
            }
            // notifications
            mNotificationModeLayout.setVisibility(View.VISIBLE);
            mNotificationModeSummary.setVisibility(View.VISIBLE);

            mBurningModeLayout.setVisibility(View.VISIBLE);
            mBurningModeSummaryView.setVisibility(View.VISIBLE);

            mMessagesBurningLayout.setVisibility(View.VISIBLE);
            mMessagesBurningSummary.setVisibility(View.VISIBLE);
            // Only the owner gets an enabled row here. bindGlobalBurningMode then re-enables or
            // disables it from is_forum_moderator and is_forum_owner each time bind runs for a
            // forum, so that later value is the one that holds.
            mMessagesBurningLayout.setEnabled(mIsSelfContact);

            mHiddenContactLayout.setVisibility(View.VISIBLE);
            mHiddenContactSwitch.setVisibility(View.VISIBLE);
        } else {
            this.finish();
        }

        // Listeners are attached before the first bind(true). That bind sets switches with
        // setChecked, which does not fire OnClickListener, so binding sends no commands.
        setListeners();
        bind(true);
    }

    /**
     * Rows that wrap a switch forward clicks with performClick, so a tap on the row or on the
     * switch toggles it and reaches the same debounced handler. Rows that open dialogs call the
     * matching show or set method directly.
     */
    private void setListeners() {
        mAuthGrantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command.VContactSecurityCommand cmd =
                        new Command.VContactSecurityCommand(Command.CommandId.ciGrantAuth, mContact.vid);
                CommandDispatcher.getInstance().sendCommand(cmd);
                // Each auth button disables itself after sending. bind re-enables all three and
                // sets their visibility from the auth statuses, so they come back on the next
                // rebind.
                mAuthGrantButton.setEnabled(false);
            }
        });

        mAuthRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command.VContactSecurityCommand cmd =
                        new Command.VContactSecurityCommand(Command.CommandId.ciRequestAuth, mContact.vid);
                CommandDispatcher.getInstance().sendCommand(cmd);
                mAuthRequestButton.setEnabled(false);
            }
        });

        mAuthDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command.VContactSecurityCommand cmd =
                        new Command.VContactSecurityCommand(Command.CommandId.ciDeclineAuth, mContact.vid);
                CommandDispatcher.getInstance().sendCommand(cmd);
                mAuthDeclineButton.setEnabled(false);
            }
        });

        mVisibilityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVisibilityDialog();
            }
        });

        mFixedStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForceStatusDialog();
            }
        });

        mStartConferenceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setForumMediaConferenceMode();
            }
        });

        mWhoCanWriteMessagesToChatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setWhoCanWriteMessagesToChatMode();
            }
        });

        mWhoCanSeeReadConfirmationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setWhoCanSeeReadConfirmations();
            }
        });

        mNotificationModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNotificationsMode();
            }
        });

        mHideOldHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHideOldHistorySwitch.performClick();
            }
        });

        mHideOldHistorySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOldHistory();
            }
        });

        mEnableInvitationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEnableInvitationsSwitch.performClick();
            }
        });

        mEnableInvitationsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableForumInvites();
                // Enables the dependent row right away from the new switch state, while the
                // command itself waits for the 300 ms debounce.
                mOnlyModeratorsCanInviteLayout.setEnabled(mEnableInvitationsSwitch.isChecked());
                mOnlyModeratorsCanInviteSwitch.setEnabled(mEnableInvitationsSwitch.isChecked());
            }
        });

        mOnlyModeratorsCanInviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row stays clickable when the switch is disabled, so the tap is forwarded
                // only while the switch is enabled, which follows the invitations switch.
                if(mOnlyModeratorsCanInviteSwitch.isEnabled()) {
                    mOnlyModeratorsCanInviteSwitch.performClick();
                }
            }
        });

        mOnlyModeratorsCanInviteSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlyModeratorsCanInvite();
            }
        });

        mHiddenContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHiddenContactSwitch.performClick();
            }
        });

        mHiddenContactSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddenContactChanged();
            }
        });

        mHideMyIpWhenCallingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHideMyIpWhenCallingSwitch.performClick();
            }
        });

        mHideMyIpWhenCallingSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMyIPChanged();
            }
        });

        mReadConfirmationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReadConfirmationSwitch.performClick();
            }
        });

        mReadConfirmationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readConfirmationChanged();
            }
        });

        mBlackListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBlackListSwitch.performClick();
            }
        });

        mBlackListSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blackListChanged();
            }
        });

        mBurningModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBurningModeDialog();
            }
        });

        mMessagesBurningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessagesBurningDialog();
            }
        });
    }

    /**
     * Each helper like this removes any pending post of its runnable and reposts it 300 ms later.
     * Taps closer together than that restart the wait, and only the last one runs. Example: taps
     * at 0, 100 and 200 ms run the runnable once, at 500 ms.
     */
    private void setNotificationsMode() {
        mSetNotificationsModeHandler.removeCallbacks(mSetNotificationsModeRunnable);
        mSetNotificationsModeHandler.postDelayed(mSetNotificationsModeRunnable, 300);
    }

    private void setWhoCanWriteMessagesToChatMode() {
        mSetWhoCanWriteMessagesToChatModeHandler.removeCallbacks(mSetWhoCanWriteMessagesToChatModeRunnable);
        mSetWhoCanWriteMessagesToChatModeHandler.postDelayed(mSetWhoCanWriteMessagesToChatModeRunnable, 300);
    }

    private void setWhoCanSeeReadConfirmations() {
        mSetWhoCanSeeReadConfirmationsHandler.removeCallbacks(mSetWhoCanSeeReadConfirmationsRunnable);
        mSetWhoCanSeeReadConfirmationsHandler.postDelayed(mSetWhoCanSeeReadConfirmationsRunnable, 300);
    }

    private void setForumMediaConferenceMode() {
        mSetForumMediaConferenceModeHandler.removeCallbacks(mSetForumMediaConferenceModeRunnable);
        mSetForumMediaConferenceModeHandler.postDelayed(mSetForumMediaConferenceModeRunnable, 300);
    }

    private void hideOldHistory() {
        mHideOldHistoryHandler.removeCallbacks(mHideOldHistoryRunnable);
        mHideOldHistoryHandler.postDelayed(mHideOldHistoryRunnable, 300);
    }

    private void enableForumInvites() {
        mEnableForumInvitesHandler.removeCallbacks(mEnableForumInvitesRunnable);
        mEnableForumInvitesHandler.postDelayed(mEnableForumInvitesRunnable, 300);
    }

    private void onlyModeratorsCanInvite() {
        mOnlyModeratorsCanInviteHandler.removeCallbacks(mOnlyModeratorsCanInviteRunnable);
        mOnlyModeratorsCanInviteHandler.postDelayed(mOnlyModeratorsCanInviteRunnable, 300);
    }

    private void showMessagesBurningDialog() {
        mShowMessagesBurningDialogHandler.removeCallbacks(mShowMessagesBurningDialogRunnable);
        mShowMessagesBurningDialogHandler.postDelayed(mShowMessagesBurningDialogRunnable, 300);
    }

    private void showBurningModeDialog() {
        mShowBurningModeDialogHandler.removeCallbacks(mShowBurningModeDialogRunnable);
        mShowBurningModeDialogHandler.postDelayed(mShowBurningModeDialogRunnable, 300);
    }

    private void blackListChanged() {
        mBlackListChangedHandler.removeCallbacks(mBlackListChangedRunnable);
        mBlackListChangedHandler.postDelayed(mBlackListChangedRunnable, 300);
    }

    private void hideMyIPChanged() {
        mHideMyIPChangedHandler.removeCallbacks(mHideMyIPChangedRunnable);
        mHideMyIPChangedHandler.postDelayed(mHideMyIPChangedRunnable, 300);
    }

    private void readConfirmationChanged() {
        mReadConfirmationHandler.removeCallbacks(mReadConfirmationRunnable);
        mReadConfirmationHandler.postDelayed(mReadConfirmationRunnable, 300);
    }

    private void showVisibilityDialog() {
        mShowVisibilityDialogHandler.removeCallbacks(mShowVisibilityDialogRunnable);
        mShowVisibilityDialogHandler.postDelayed(mShowVisibilityDialogRunnable, 300);
    }

    private void showForceStatusDialog() {
        mForceStatusDialogHandler.removeCallbacks(mForceStatusDialogRunnable);
        mForceStatusDialogHandler.postDelayed(mForceStatusDialogRunnable, 300);
    }

    private void hiddenContactChanged() {
        mHiddenContactChangedHandler.removeCallbacks(mHiddenContactChangedRunnable);
        mHiddenContactChangedHandler.postDelayed(mHiddenContactChangedRunnable, 300);
    }

    /**
     * Called from the hidden-contact runnable after the switch is checked. The switch stays
     * checked while the dialog is open and is reset by cancelled or by the next bind.
     */
    private void showHiddenContactUnlockCodeDialog() {
        dismissAll();
        mHiddenContactUnlockCode = new HiddenContactUnlockCode();
        mHiddenContactUnlockCode.setListener(new HiddenContactUnlockCode.OnCodeSetListener() {
            @Override
            public void setCode(String hidden_mode_code) {
                // Sends hidden mode on only when Utils.checkString accepts the code. Otherwise
                // nothing is sent, and the switch stays checked until a bind reads
                // is_contact_hidden again.
                if(Utils.checkString(hidden_mode_code)) {
                    Command.VContactSecurityCommand cmd =
                            new Command.VContactSecurityCommand(Command.CommandId.ciSetHiddenMode, mContact.vid);
                    cmd.hidden_mode = true;
                    cmd.hidden_mode_code = hidden_mode_code;
                    CommandDispatcher.getInstance().sendCommand(cmd);
                }
            }

            @Override
            public void cancelled() {
                // Cancelling reverts the switch locally. No command is needed, because none was
                // sent when the switch was checked.
                setHiddenChecked(false);
            }
        });
        mHiddenContactUnlockCode.show(getSupportFragmentManager(), "HiddenContactUnlockCode");
    }

    private void setHiddenChecked(boolean value) {
        mHiddenContactSwitch.setChecked(value);
    }

    /**
     * Handles only the home item, closing with finish() and returning true. Any other item returns
     * false, reporting it as not consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if(item.getItemId() == android.R.id.home) {
            result = true;
            finish();
        }

        return result;
    }

    /**
     * Reacts only to VContactList changes, and only while a contact is loaded. The contact is
     * refetched by vid so bind reads current fields. A contact that has disappeared finishes the
     * activity; otherwise bind(false) refreshes summaries without resetting most switches.
     */
    @Override
    public void onDataChange(Object aObject) {
        if (aObject instanceof VContactList && mContact != null) {
            mContact = VCContactList.getContact(mContact.vid);
            if (mContact == null) {
                finish();
            }
            else {
                bind(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so updates arrive only while the activity is started.
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    @Override
    public void onStop() {
        // Drops the pending runnables listed below, so those delayed commands and dialogs do not
        // fire after the activity stops. It then closes the tracked dialogs and unregisters from
        // VDataStore.
        super.onStop();
        // close the handlers
        mSetNotificationsModeHandler.removeCallbacks(mSetNotificationsModeRunnable);
        mSetForumMediaConferenceModeHandler.removeCallbacks(mSetForumMediaConferenceModeRunnable);
        mHideOldHistoryHandler.removeCallbacks(mHideOldHistoryRunnable);
        mEnableForumInvitesHandler.removeCallbacks(mEnableForumInvitesRunnable);
        mOnlyModeratorsCanInviteHandler.removeCallbacks(mOnlyModeratorsCanInviteRunnable);
        mShowMessagesBurningDialogHandler.removeCallbacks(mShowMessagesBurningDialogRunnable);
        mShowBurningModeDialogHandler.removeCallbacks(mShowBurningModeDialogRunnable);
        mBlackListChangedHandler.removeCallbacks(mBlackListChangedRunnable);
        mHideMyIPChangedHandler.removeCallbacks(mHideMyIPChangedRunnable);
        mShowVisibilityDialogHandler.removeCallbacks(mShowVisibilityDialogRunnable);
        mForceStatusDialogHandler.removeCallbacks(mForceStatusDialogRunnable);
        mHiddenContactChangedHandler.removeCallbacks(mHiddenContactChangedRunnable);
        mSetWhoCanWriteMessagesToChatModeHandler.removeCallbacks(mSetWhoCanWriteMessagesToChatModeRunnable);
        mSetWhoCanSeeReadConfirmationsHandler.removeCallbacks(mSetWhoCanSeeReadConfirmationsRunnable);
        // Dialogs are closed with dismissAllowingStateLoss because this can run after the activity
        // state is saved, when a plain dismiss would fail.
        dismissAll();

        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    /**
     * Dismisses each of the eight dialog fields below that is set. The references are kept, so a
     * later call dismisses them again. The notifications dialog is closed only in onDestroy.
     */
    private void dismissAll() {
        if(mGroupChatWritePermissionDialog != null) {
            mGroupChatWritePermissionDialog.dismissAllowingStateLoss();
        }
        if(mGroupChatNotificationsPermissionDialog != null) {
            mGroupChatNotificationsPermissionDialog.dismissAllowingStateLoss();
        }
        if(mWhoCanStartAConferenceDialog != null) {
            mWhoCanStartAConferenceDialog.dismissAllowingStateLoss();
        }
        if(mGlobalBurningModeDialog != null) {
            mGlobalBurningModeDialog.dismissAllowingStateLoss();
        }
        if(mBurningModeDialog != null) {
            mBurningModeDialog.dismissAllowingStateLoss();
        }
        if(mVisibilityDialog != null) {
            mVisibilityDialog.dismissAllowingStateLoss();
        }
        if(mForceStatusDialog != null) {
            mForceStatusDialog.dismissAllowingStateLoss();
        }
        if(mHiddenContactUnlockCode != null) {
            mHiddenContactUnlockCode.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Partial rebind on each resume refreshes summaries and auth buttons without overwriting
        // switches the user may have just changed. The full bind that sets those switches runs
        // once, from initView.
        bind(false);
    }

    /**
     * With full_bind true, also copies the blacklist, hide-IP, forum invitation, hide-history and
     * read-confirmation switches from the contact; false leaves them as they are. The hidden
     * switch, burning summary and notification summary are set on every call.
     */
    private void bind(boolean full_bind) {
        if (mContact.isSimpleContact()) {
            // self_auth decides between grant and decline, so exactly one of the two is visible.
            // Example: self_auth AUTH_ACCEPT hides grant and shows decline. Request stays visible
            // until peer_auth is AUTH_ACCEPT.
            mAuthGrantButton.setVisibility(mContact.self_auth == AuthStatuses.AUTH_ACCEPT ? View.GONE : View
                    .VISIBLE);
            mAuthGrantButton.setEnabled(true);
            mAuthDeclineButton.setVisibility(mContact.self_auth == AuthStatuses.AUTH_ACCEPT ? View.VISIBLE : View
                    .GONE);
            mAuthDeclineButton.setEnabled(true);
            mAuthRequestButton.setVisibility(mContact.peer_auth == AuthStatuses.AUTH_ACCEPT ? View.GONE : View
                    .VISIBLE);
            mAuthRequestButton.setEnabled(true);
            if(full_bind) {
                mBlackListSwitch.setChecked(mContact.blacklist);
                mHideMyIpWhenCallingSwitch.setChecked(!mContact.direct_tunnel);
            }
            bindForceStatus();
            bindVisibility(mContact.visibility);
            // Runs on every simple-contact bind, so global settings changed elsewhere disable the
            // matching per-contact rows when the screen resumes.
            checkGlobalSecurity();
        } else if (mContact.is_forum) {
            if(full_bind) {
                mHideOldHistorySwitch.setChecked(mContact.forum_hide_old_history);
                mEnableInvitationsSwitch.setChecked(mContact.forum_invite_enabled);
                mOnlyModeratorsCanInviteSwitch.setChecked(mContact.forum_invite_by_moder_only);
                // The moderators-only row depends on invitations being enabled, mirroring what the
                // invitations switch listener does on a tap.
                mOnlyModeratorsCanInviteLayout.setEnabled(mEnableInvitationsSwitch.isChecked());
                mOnlyModeratorsCanInviteSwitch.setEnabled(mEnableInvitationsSwitch.isChecked());
            }
            bindWhoCanStartAConference();
            bindGroupChatWritePermission();
            bindGroupChatNotificationsPermission();
            bindGlobalBurningMode(mContact.global_burning_mode, mContact.global_burning_period);
            // Without forum_permission_settings, the permission rows are made unclickable and
            // disabled. This overrides the enabled state set just above for the moderators-only
            // row.
            if(!mContact.forum_permission_settings) {
                mEnableInvitationsLayout.setClickable(false);
                mEnableInvitationsSwitch.setClickable(false);
                mOnlyModeratorsCanInviteLayout.setClickable(false);
                mOnlyModeratorsCanInviteSwitch.setClickable(false);
                mStartConferenceLayout.setClickable(false);
                mWhoCanWriteMessagesToChatLayout.setClickable(false);
                mWhoCanSeeReadConfirmationsLayout.setClickable(false);
                mHideOldHistoryLayout.setClickable(false);
                mHideOldHistorySwitch.setClickable(false);

                mEnableInvitationsLayout.setEnabled(false);
                mEnableInvitationsSwitch.setEnabled(false);
                mOnlyModeratorsCanInviteLayout.setEnabled(false);
                mOnlyModeratorsCanInviteSwitch.setEnabled(false);
                mStartConferenceLayout.setEnabled(false);
                mWhoCanWriteMessagesToChatLayout.setEnabled(false);
                mWhoCanSeeReadConfirmationsLayout.setEnabled(false);
                mHideOldHistoryLayout.setEnabled(false);
                mHideOldHistorySwitch.setEnabled(false);
            }
        } else {
            // Any other contact kind finishes the activity, but the lines below still run for it.
            this.finish();
        }

        if(full_bind) {
            // Read confirmation is applied for both contact kinds, but only on a full bind.
            mReadConfirmationSwitch.setChecked(mContact.is_read_confirmation_enabled);
        }

        bindBurningMode(mContact.burning_mode, mContact.burning_period);

        // Set on every bind, not only a full one, so a server change, or a code dialog that sent
        // nothing, is reflected here.
        mHiddenContactSwitch.setChecked(mContact.is_contact_hidden);

        bindNotificationMode();

    }

    private void bindGroupChatWritePermission() {
        // Values other than 0 and 1 leave the previous summary text in place.
        if(mContact.group_chat_write_permission == 0) {
            mWhoCanWriteMessagesToChatSummary.setText(R.string.any_member);
        } else if(mContact.group_chat_write_permission == 1) {
            mWhoCanWriteMessagesToChatSummary.setText(R.string.moderators_and_selected_members_only);
        }
    }

    private void bindGroupChatNotificationsPermission() {
        if(mContact.who_can_see_group_chat_notifications == 0) {
            mWhoCanSeeReadConfirmationsSummary.setText(R.string.any_member);
        } else if (mContact.who_can_see_group_chat_notifications == 1) {
            mWhoCanSeeReadConfirmationsSummary.setText(R.string.moderators_only);
        }
    }

    private void bindWhoCanStartAConference() {
        // Checked in the order 0, 2, 1, which map to the any, moderators-only and selected texts.
        // Any other value keeps the old text.
        if(mContact.forum_mediaconf_active_mode == 0) {
            mStartConferenceSummary.setText(R.string.contact_security_any_can_start_a_conference);
        } else if(mContact.forum_mediaconf_active_mode == 2) {
            mStartConferenceSummary.setText(R.string.contact_security_moderators_only_can_start_a_conference);
        } else if(mContact.forum_mediaconf_active_mode == 1) {
            mStartConferenceSummary.setText(R.string.contact_security_selected_can_start_a_conference);
        }
    }

    private void bindNotificationMode() {
        // notification_mode 0, 1 and 2 map to the all, direct and disabled texts; other values
        // keep the previous text.
        if(mContact.notification_mode == 0) {
            mNotificationModeSummary.setText(R.string.contact_notifications_all);
        } else if(mContact.notification_mode == 1) {
            mNotificationModeSummary.setText(R.string.contact_notifications_direct);
        } else if(mContact.notification_mode == 2) {
            mNotificationModeSummary.setText(R.string.contact_notifications_disable);
        }
    }

    /**
     * Builds "name - description" from the visibility code. Codes 0, 1 and 2 pick normal, visible
     * and invisible. Any other value leaves both parts empty, so the summary reads " - ".
     */
    private void bindVisibility(int visibility) {
        String visibility_text = "";
        String visibility_desc = "";
        switch(visibility) {
            case 0:
            visibility_text = getString(R.string.contact_security_visibility_normal);
            visibility_desc = getString(R.string.contact_security_visibility_normal_desc);
                break;
            case 1:
                visibility_text = getString(R.string.contact_security_visibility_visible);
                visibility_desc = getString(R.string.contact_security_visibility_visible_desc);
                break;
            case 2:
                visibility_text = getString(R.string.contact_security_visibility_invisible);
                visibility_desc = getString(R.string.contact_security_visibility_invisible_desc);
                break;
        }
        mVisibilitySummary.setText(visibility_text + " - " + visibility_desc);
    }

    private void bindBurningMode(boolean burning_mode, int burning_period) {
        // A disabled mode forces the period to 0, so a leftover period is not shown. Example: mode
        // false with period 30 shows the disabled text; true with 30 shows the 30 entry; true with
        // 45, which has no entry, falls back to disabled.
        if(!burning_mode) {
            burning_period = 0;
        }
        int id = (mBurningModeSummary.get(burning_period) != 0) ?
                mBurningModeSummary.get(burning_period) : R.string.contact_security_disabled;
        String burning_mode_value = getString(id);

        mBurningModeSummaryView.setText(burning_mode_value);
    }

    /**
     * Same lookup as bindBurningMode for the forum-wide period. It also enables the row from
     * moderator or owner status, which overrides the owner-only setting made in initView.
     */
    private void bindGlobalBurningMode(boolean global_burning_mode, int global_burning_period) {
        if(!global_burning_mode) {
            global_burning_period = 0;
        }
        int id = (mBurningModeSummary.get(global_burning_period) != 0) ?
                mBurningModeSummary.get(global_burning_period) : R.string.contact_security_disabled;
        String burning_mode_value = getString(id);

        mMessagesBurningSummary.setText(burning_mode_value);
        mMessagesBurningLayout.setEnabled(mContact.is_forum_moderator || mContact.is_forum_owner);
    }

    private void bindForceStatus() {
        // A false force_status_enabled, or a status whose colorId is not positive, shows the
        // disabled text.
        if(mContact != null && mContact.force_status_enabled) {
            StatusInformation si = StatusInformation.getStatusInfo(mContact.force_status);
            if(si.colorId > 0) {
                // Two spaces on each side widen the coloured background into a badge. The spans
                // cover the whole padded string, giving white text on the status colour.
                String statusLabel = "  " + getString(si.getTextResId()) + "  ";
                int status_color = getActivity().getResources().getColor(si.colorId);

                SpannableStringBuilder sp = new SpannableStringBuilder();
                sp.append(statusLabel);
                sp.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, statusLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new BackgroundColorSpan(status_color), 0, statusLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mFixedStatusSummary.setText(sp);
            } else {
                mFixedStatusSummary.setText(R.string.contact_security_disabled);
            }
        } else {
            mFixedStatusSummary.setText(R.string.contact_security_disabled);
        }
    }

    /**
     * Each per-contact row is disabled while Utils reports its global counterpart as on. For
     * burning only the row is disabled, since it opens a dialog instead of holding a switch.
     */
    private void checkGlobalSecurity() {
        mHideMyIpWhenCallingLayout.setEnabled(!Utils.isGlobalHideIPEnabled());
        mHideMyIpWhenCallingSwitch.setEnabled(!Utils.isGlobalHideIPEnabled());

        mBurningModeLayout.setEnabled(!Utils.isGlobalMessagesBurningEnabled());

        mReadConfirmationLayout.setEnabled(!Utils.isGlobalReadConfirmationEnabled());
        mReadConfirmationSwitch.setEnabled(!Utils.isGlobalReadConfirmationEnabled());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The notifications dialog is dismissed and cleared here, not in dismissAll.
        if(mNotificationsDialog != null) {
            mNotificationsDialog.dismissAllowingStateLoss();
            mNotificationsDialog = null;
        }

        // ciHide is sent only after a back press, and only when a contact was loaded.
        if(mCloseOnDestroy && mContact != null) {
            CommandDispatcher.getInstance().sendCommand(
                    new Command.VContactSecurityCommand(Command.CommandId.ciHide, mContact.vid));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag is set after super.onBackPressed. onDestroy runs later in the lifecycle, so it
        // still sees true.
        mCloseOnDestroy = true;
    }

    @Override
    public String getBelmedexEntity() {
        // Returns a fixed identifier string for this screen, the same for every contact.
        return "VSecurity/belmedex::VContactPage";
    }
}
