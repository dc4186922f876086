/*
 * Shows the account security settings as a preference screen: each setting's current value appears
 * as its summary, and clicking a setting opens a dialog that leads to a VAccountSecurityCommand.
 * The VAccountSecurity object held in VDataStore drives everything. bind copies it into the
 * summaries at creation and again on each data change. Dialogs read their preselected values from
 * it, and the secret checks compare the typed text against its secret field. Most settings follow
 * the same order: a dialog reports a choice through an OnParametersSet callback, a secret prompt
 * (askSecret or AskSecretDialog) must succeed, and only then is a ciSetParameter command with a
 * target string sent through CommandDispatcher. Changing the password skips the secret prompt, and
 * its dialog stays open until dispatchCommand receives a ciAcceptPassword reply with a true
 * status.
 */
package com.belmedex.client.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.dialogs.AskSecretDialog;
import com.belmedex.client.dialogs.BurningModeDialog;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VAccountSecurity;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.widgets.ThreeEditsWidget;

import java.util.ArrayList;

/**
 * Acts as its own click listener for every preference it looks up. It is registered with the data
 * store and the command dispatcher only between onCreate and onDestroy.
 */
public class VAccountSecurityFragment extends VBasePreferenceFragment implements VDataChangeListener, VBaseFragment.IBaseFragment, CommandSubscriber, Preference.OnPreferenceClickListener {

    // Maps a position in the "grant adding" list to its contact list add mode
    private static ArrayList<Integer> sWhoCanAdd = new ArrayList<>();
    /**
     * Preference handles found once in onCreate. onPreferenceClick tells clicks apart by comparing
     * the clicked Preference with these references, so each must be the same object the screen
     * holds.
     */
    private Preference mSmsSetupPref;
    private Preference mSecretPref;
    private Preference mFakeSecretPref;
    private Preference mPasswordPref;
    private Preference mAutoLogoutInactivityPref;
    private Preference mAutoLogoutOfflinePref;
    private Preference mUnlockCodeTypePref;
    private Preference mAutoLockInactivityPref;
    private Preference mMessagesBurningModePref;
    private Preference mMessagesBurningPeriodPref;
    private Preference mWhoCanSendMessagesToMePref;
    private Preference mGrantAddingToContactlistPref;
    private Preference mHideIpDuringCallsPref;
    private Preference mProtectAccessToPasswordManagerPref;
    private Preference mReadConfirmationPref;
    private Preference mCheckCertificatesPref;

    /**
     * Open dialogs kept in fields so that later callbacks, such as a secret being accepted or a
     * command reply, can dismiss them. Each field is set back to null once that dialog is
     * dismissed.
     */
    private AlertDialog mPasswordDialog;
    private AlertDialog mUnlockDialog;
    private AlertDialog mFakeSecretDialog;
    /**
     * Shared by the inactivity logout, offline logout and inactivity lock preferences, so opening
     * one of them replaces the reference held for another.
     */
    private AlertDialog mTimeDialog;

    static {
        // The order of these additions defines the mapping. Row 0 is mode -1, row 1 is mode 0, row
        // 2 is mode 1 and row 3 is mode 2. indexOf turns a stored mode into a dialog row, and get
        // turns a checked row back into a mode.
        sWhoCanAdd.add(-1);
        sWhoCanAdd.add(0);
        sWhoCanAdd.add(1);
        sWhoCanAdd.add(2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, which only find preferences that have
        // been inflated from this XML.
        addPreferencesFromResource(R.xml.accountsecurity_main);

        mSmsSetupPref = findPreference("key_pref_sms");
        mSmsSetupPref.setOnPreferenceClickListener(this);
        mSecretPref = findPreference("key_pref_secret");
        mFakeSecretPref = findPreference("key_pref_fake_secret");
        mPasswordPref = findPreference("key_pref_password");
        mAutoLogoutInactivityPref = findPreference("key_pref_logout_incativity");
        mAutoLogoutOfflinePref = findPreference("key_pref_logout_offline");
        mUnlockCodeTypePref = findPreference("key_pref_lock_type");
        mAutoLockInactivityPref = findPreference("key_pref_autolock_inactivity");
        mMessagesBurningModePref = findPreference("key_pref_messages_burning_mode");
        mMessagesBurningPeriodPref = findPreference("key_pref_messages_burning_period");
        // Starts disabled. It is enabled only when a burning mode of 1 reaches
        // updateMessagesBurningPeriodVisibility, through bind or an accepted change.
        mMessagesBurningPeriodPref.setEnabled(false);
        mWhoCanSendMessagesToMePref = findPreference("key_pref_who_can_send_to_me");
        mGrantAddingToContactlistPref = findPreference("key_pref_grant_adding");
        mHideIpDuringCallsPref = findPreference("key_pref_hide_ip_during_calls");
        mProtectAccessToPasswordManagerPref = findPreference("key_pref_protect_access_to_password_manager");
        mReadConfirmationPref = findPreference("key_pref_read_confirmation");
        mCheckCertificatesPref = findPreference("key_pref_check_certificates");

        // Every preference looked up above sends its clicks to onPreferenceClick.
        mSecretPref.setOnPreferenceClickListener(this);
        mFakeSecretPref.setOnPreferenceClickListener(this);
        mPasswordPref.setOnPreferenceClickListener(this);
        mAutoLogoutInactivityPref.setOnPreferenceClickListener(this);
        mAutoLogoutOfflinePref.setOnPreferenceClickListener(this);
        mUnlockCodeTypePref.setOnPreferenceClickListener(this);
        mAutoLockInactivityPref.setOnPreferenceClickListener(this);
        mMessagesBurningModePref.setOnPreferenceClickListener(this);
        mMessagesBurningPeriodPref.setOnPreferenceClickListener(this);
        mWhoCanSendMessagesToMePref.setOnPreferenceClickListener(this);
        mGrantAddingToContactlistPref.setOnPreferenceClickListener(this);
        mHideIpDuringCallsPref.setOnPreferenceClickListener(this);
        mProtectAccessToPasswordManagerPref.setOnPreferenceClickListener(this);
        mReadConfirmationPref.setOnPreferenceClickListener(this);
        mCheckCertificatesPref.setOnPreferenceClickListener(this);

        // The listener is registered before the first bind, so store changes from this point on
        // reach onDataChange. The first bind fills the summaries from whatever object the store
        // holds now and does nothing if it holds none.
        VDataStore.getInstance().setOnDataCacheListener(this);
        bind(VDataStore.getInstance().obtainObject(VAccountSecurity.class));

        // Only VAccountSecurityCommand messages are delivered to dispatchCommand.
        CommandDispatcher.getInstance().subscribe(Command.VAccountSecurityCommand.class, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases both registrations made in onCreate, in the same pairing of listener and
        // subscription.
        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(Command.VAccountSecurityCommand.class, this);
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        // The type check protects the cast on the next line if the dispatcher delivers any other
        // command class.
        if (command instanceof Command.VAccountSecurityCommand) {
            Command.VAccountSecurityCommand c = (Command.VAccountSecurityCommand) command;
            // Only the password acceptance reply is handled here. Replies with any other command
            // id are ignored.
            if (c.commandId == Command.CommandId.ciAcceptPassword) {
                // On success the password dialog is dismissed, and its dismiss listener then
                // clears mPasswordDialog. On failure the dialog stays open so the user can correct
                // the fields and press OK again.
                if (c.status) {
                    if (mPasswordDialog != null)
                        mPasswordDialog.dismiss();
                }
                // The reply message is shown as a toast in both the success and the failure case.
                showError(c.message);
            }

        }
    }

    @Override
    public void onDataChange(Object data) {
        // Other object types stored in VDataStore also reach this listener and are ignored.
        if (data instanceof VAccountSecurity) {
            bind((VAccountSecurity) data);
        }
    }

    @Override
    public String getTitle() {
        // Uses the string resource as the title reported to the hosting screen.
        return getString(R.string.account_security_caps);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Read fresh on each click, so the permission flags and the preselected values match the
        // latest stored state. With no stored object the click is consumed and nothing else
        // happens.
        final VAccountSecurity security = VDataStore.getInstance().obtainObject(VAccountSecurity.class);
        if (security == null)
            return true;

        // SMS setup is matched before the permission checks, so it depends neither on
        // changeKeysForbidden nor on changeSecurityForbidden. It needs only the secret, then sends
        // a ciSmsSetup command with no parameters.
        if (preference == mSmsSetupPref) {
            askSecret(new OnSecretAccepted() {
                @Override
                public void onAccept() {
                    Command.VAccountSecurityCommand command =
                            new Command.VAccountSecurityCommand(Command.CommandId.ciSmsSetup);
                    CommandDispatcher.getInstance().sendCommand(command);
                }
            });

        } else if (preference == mSecretPref) {
            // The secret preference is checked only against changeKeysForbidden. Every other
            // preference except SMS setup, including certificate checking, falls into the
            // changeSecurityForbidden check below.
            if (security.changeKeysForbidden) {
                showError(R.string.not_allowed_change_private_secret);
                return true;
            }
        } else {
            if (security.changeSecurityForbidden) {
                showError(R.string.not_allowed_change_security);
                return true;
            }
        }


        // This second chain performs the action for the clicked preference. SMS setup matches none
        // of its branches, so its work stays limited to the block above.
        if (preference == mAutoLogoutInactivityPref) {
            // A disabled setting is passed as 0 so the dialog preselects the row whose value
            // parses to 0, if there is one. For example, enabled with period 15 passes 15, and
            // disabled with period 15 passes 0.
            final int type = security.autoLogoutInactivityEnabled ? security.autoLogoutInactivityPeriod : 0;
            // The callback's type is the chosen period. The command is built only after askSecret
            // accepts the secret.
            mTimeDialog = createTimeDialog(R.string.inactivity_before_logout, type, new OnParametersSet() {
                @Override
                public void onParameterSet(final int type, String s1, String s2) {
                    askSecret(new OnSecretAccepted() {
                        @Override
                        public void onAccept() {
                            Command.VAccountSecurityCommand command =
                                    new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                            command.target = "logout_incativity_period";
                            // The enabled flag is derived from the period. Choosing 0 sends
                            // enabled false with period 0, and choosing 30 sends true with 30.
                            command.autologout_inactivity_enabled = type > 0;
                            command.autologout_inactivity_period = type;

                            CommandDispatcher.getInstance().sendCommand(command);

                            // The time dialog's OK button never dismisses it, so it is closed
                            // here, only after the secret has been accepted. A wrong secret leaves
                            // both the prompt and the time dialog open.
                            if (mTimeDialog != null) {
                                mTimeDialog.dismiss();
                                mTimeDialog = null;
                            }
                        }
                    });
                }
            });
            mTimeDialog.show();

        } else if (preference == mAutoLogoutOfflinePref) {
            // Same flow as the inactivity logout, filling the autologout_offline fields and the
            // offline period target instead.
            final int type = security.autoLogoutOfflineEnabled ? security.autoLogoutOfflinePeriod : 0;
            mTimeDialog = createTimeDialog(R.string.offline_before_logout, type, new OnParametersSet() {
                @Override
                public void onParameterSet(final int type, String s1, String s2) {
                    askSecret(new OnSecretAccepted() {
                        @Override
                        public void onAccept() {
                            Command.VAccountSecurityCommand command =
                                    new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                            command.target = "logout_offline_period";
                            command.autologout_offline_enabled = type > 0;
                            command.autologout_offline_period = type;

                            CommandDispatcher.getInstance().sendCommand(command);

                            if (mTimeDialog != null) {
                                mTimeDialog.dismiss();
                                mTimeDialog = null;
                            }
                        }
                    });
                }
            });
            mTimeDialog.show();

        } else if (preference == mAutoLockInactivityPref) {
            // Same flow again for the automatic lock, filling the lock_inactivity fields.
            final int type = security.lockInactivityEnabled ? security.lockInactivityPeriod : 0;
            mTimeDialog = createTimeDialog(R.string.inactivity_before_lock, type, new OnParametersSet() {
                @Override
                public void onParameterSet(final int type, String s1, String s2) {
                    askSecret(new OnSecretAccepted() {
                        @Override
                        public void onAccept() {
                            Command.VAccountSecurityCommand command =
                                    new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                            command.target = "lock_incativity_period";
                            command.lock_inactivity_enabled = type > 0;
                            command.lock_inactivity_period = type;

                            CommandDispatcher.getInstance().sendCommand(command);

                            if (mTimeDialog != null) {
                                mTimeDialog.dismiss();
                                mTimeDialog = null;
                            }
                        }
                    });
                }
            });
            mTimeDialog.show();

        } else if (preference == mUnlockCodeTypePref) {
            // The stored type preselects the list row, and the last row reveals the code fields.
            // The callback receives the row index and, for the last row only, the typed code. The
            // stored unlockFastCode is passed in but does not pre-fill the fields.
            mUnlockDialog = createUnlockCodeDialog(R.string.use_for_unlock,
                    security.unlockCodeType, security.unlockFastCode, new OnParametersSet() {
                        @Override
                        public void onParameterSet(final int type, final String code, String s2) {
                            askSecret(new OnSecretAccepted() {
                                @Override
                                public void onAccept() {
                                    Command.VAccountSecurityCommand command =
                                            new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                                    command.target = "lock_code";
                                    // For any row but the last, the code sent is an empty string.
                                    command.unlock_code_type = type;
                                    command.unlock_fast_code = code;

                                    CommandDispatcher.getInstance().sendCommand(command);

                                    if (mUnlockDialog != null) {
                                        mUnlockDialog.dismiss();
                                        mUnlockDialog = null;
                                    }
                                }
                            });
                        }
                    });
            mUnlockDialog.show();

        } else if (preference == mFakeSecretPref) {
            // An empty string is passed as the current secret, so the fields always start empty.
            // The callback's first string is the new fake secret, which is empty when row 0 is
            // chosen.
            mFakeSecretDialog = createFakeSecretDialog(R.string.fake_pivate_secret, security.fakeMode, "",
                    new OnParametersSet() {
                        @Override
                        public void onParameterSet(final int type, final String fakeSecret, String s2) {
                            askSecret(new OnSecretAccepted() {
                                @Override
                                public void onAccept() {
                                    Command.VAccountSecurityCommand command =
                                            new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                                    command.target = "fake_mode";
                                    command.fake_mode = type;
                                    command.fake_secret = fakeSecret;

                                    CommandDispatcher.getInstance().sendCommand(command);

                                    if (mFakeSecretDialog != null) {
                                        mFakeSecretDialog.dismiss();
                                        mFakeSecretDialog = null;
                                    }
                                }
                            });
                        }
                    });
            mFakeSecretDialog.show();

        } else if (preference == mPasswordPref) {
            // No secret prompt here: the old password typed into the dialog travels with the
            // command instead, and the dialog closes only when dispatchCommand sees a successful
            // ciAcceptPassword.
            mPasswordDialog = createPasswordDialog(R.string.change_password,
                    new OnParametersSet() {
                        @Override
                        public void onParameterSet(int type, String old_password, String new_password) {
                            Command.VAccountSecurityCommand command =
                                    new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                            command.target = "password";
                            command.old_password = old_password;
                            command.new_password = new_password;

                            CommandDispatcher.getInstance().sendCommand(command);
                        }
                    });
            // Clearing the field on any dismissal, whether by Cancel, back or a successful reply,
            // keeps dispatchCommand from dismissing a dialog that is already gone.
            mPasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mPasswordDialog = null;
                }
            });
            mPasswordDialog.show();

        } else if (preference == mSecretPref) {
            // Sent with only the target set: no dialog, no value and no secret check. Beyond the
            // presence of a stored object, only changeKeysForbidden gates it.
            Command.VAccountSecurityCommand command =
                    new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
            command.target = "secret";
            CommandDispatcher.getInstance().sendCommand(command);

        } else if (preference == mMessagesBurningModePref) {
            // The remaining branches delegate to helpers. Each helper reads the store again and
            // builds its own dialog and secret prompt.
            showMessageBurningModeDialog();

        } else if (preference == mMessagesBurningPeriodPref) {
            showBurningPeriodDialog();

        } else if (preference == mWhoCanSendMessagesToMePref) {
            showWhoCanSendMessagesToMeDialog();

        } else if (preference == mGrantAddingToContactlistPref) {
            showGrantAddingToContactlistDialog();

        } else if (preference == mHideIpDuringCallsPref) {
            showHideIpDuringCallsPref();

        } else if (preference == mProtectAccessToPasswordManagerPref) {
            showProtectAccessToPasswordManagerDialog();

        } else if (preference == mReadConfirmationPref) {
            showReadConfirmationDialog();
        } else if (preference == mCheckCertificatesPref) {
            // Sends a CiCheckCertificates command with no parameters and no secret prompt, once
            // the changeSecurityForbidden check has passed.
            Command.VAccountSecurityCommand command =
                    new Command.VAccountSecurityCommand(Command.CommandId.CiCheckCertificates);
            CommandDispatcher.getInstance().sendCommand(command);
        }

        // Every click is reported as handled, including those refused by the permission checks and
        // those where the store had no object.
        return true;
    }

    /**
     * Returns early, showing no dialog, when the store has no security object or the object has no
     * hide-IP settings.
     */
    private void showHideIpDuringCallsPref() {
        VAccountSecurity security = VDataStore.getInstance().obtainObject(VAccountSecurity.class);

        if (security == null || security.hide_ip_settings == null)
            return;

        // The stored mode preselects the row. createSingleChoiceDialog falls back to row 0 when
        // the mode is outside the entries array.
        final AlertDialog dlg = createSingleChoiceDialog(R.array.account_security_hide_ip_entries,
                R.string.account_security_hide_ip_during_calls,
                security.hide_ip_settings.hide_ip_mode, new OnParametersSet() {

                    @Override
                    public void onParameterSet(final int type, String s1, String s2) {
                        // Unlike the time, code and fake-secret dialogs, the single-choice
                        // settings confirm through AskSecretDialog, shown as a fragment through
                        // the activity's support fragment manager, rather than through askSecret.
                        AskSecretDialog.newInstance(new AskSecretDialog.OnSecretAccepted() {
                            @Override
                            public void onAccept() {
                                // The summary changes locally as soon as the secret is accepted,
                                // before any reply arrives. A later onDataChange rewrites it from
                                // the stored object.
                                updateHideIpSummary(type);

                                // Only modes 0 and 1 are sent. A row beyond those would still set
                                // the summary, to the empty resource, but send nothing.
                                if (type == 0 || type == 1) {
                                    Command.VAccountSecurityCommand command =
                                            new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                                    command.target = "hide_ip";
                                    command.hide_ip_settings = new VAccountSecurity.HideIPSettings();
                                    command.hide_ip_settings.hide_ip_mode = type;

                                    CommandDispatcher.getInstance().sendCommand(command);
                                }
                            }
                        }).show(getActivity().getSupportFragmentManager(), AskSecretDialog.LOG_TAG);
                    }
                });

        dlg.show();
    }

    /**
     * Mode 0 maps to the per-contact text and 1 to the all-contacts text. Any other value sets the
     * empty string resource as the summary.
     */
    private void updateHideIpSummary(int hide_ip_mode) {
        int s;
        switch (hide_ip_mode) {
            case 0:
                s = R.string.account_security_adjustable_per_contact;
                break;
            case 1:
                s = R.string.account_security_hide_ip_for_all_contacts;
                break;
            default:
                s = R.string.empty;
                break;
        }
        mHideIpDuringCallsPref.setSummary(s);
    }

    /**
     * Same early return as the hide-IP helper, here on a missing password manager settings block.
     */
    private void showProtectAccessToPasswordManagerDialog() {
        VAccountSecurity security = VDataStore.getInstance().obtainObject(VAccountSecurity.class);

        if (security == null || security.passwordmanager_settings == null)
            return;

        // The stored passwordmanager_mode preselects the row, with the same fallback to row 0 when
        // it is out of range.
        final AlertDialog dlg = createSingleChoiceDialog(R.array.protect_access_to_password_manager_entries,
                R.string.protect_access_to_password_manager,
                security.passwordmanager_settings.passwordmanager_mode, new OnParametersSet() {

                    @Override
                    public void onParameterSet(final int type, String s1, String s2) {
                        AskSecretDialog.newInstance(new AskSecretDialog.OnSecretAccepted() {
                            @Override
                            public void onAccept() {
                                // Local summary update before the command is sent. The store's
                                // next change through bind has the final word.
                                updateProtectAccessToPasswordManagerSummary(type);

                                // Three modes are accepted here. Anything else changes only the
                                // summary.
                                if (type == 0 || type == 1 || type == 2) {
                                    Command.VAccountSecurityCommand command =
                                            new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                                    command.target = "passwordmanager_mode";
                                    command.passwordmanager_settings = new VAccountSecurity.PasswordManagerSettings();
                                    command.passwordmanager_settings.passwordmanager_mode = type;

                                    CommandDispatcher.getInstance().sendCommand(command);
                                }
                            }
                        }).show(getActivity().getSupportFragmentManager(), AskSecretDialog.LOG_TAG);
                    }
                });

        dlg.show();
    }


    /**
     * Same flow for read confirmations. It returns early without a dialog when the read
     * confirmation settings block is missing.
     */
    private void showReadConfirmationDialog() {
        VAccountSecurity security = VDataStore.getInstance().obtainObject(VAccountSecurity.class);

        if (security == null || security.read_confirmation_settings == null)
            return;

        final AlertDialog dlg = createSingleChoiceDialog(R.array.read_confirmation_entries,
                R.string.read_confirmation_title,
                security.read_confirmation_settings.read_confirmation_mode, new OnParametersSet() {

                    @Override
                    public void onParameterSet(final int type, String s1, String s2) {
                        AskSecretDialog.newInstance(new AskSecretDialog.OnSecretAccepted() {
                            @Override
                            public void onAccept() {
                                // Updates the summary right away. The store's copy replaces it on
                                // the next onDataChange.
                                updateReadConfirmationSummary(type);

                                // The three modes are listed out of order, but the test is the
                                // same set: 0, 1 and 2.
                                if (type == 0 || type == 2 || type == 1) {
                                    Command.VAccountSecurityCommand command =
                                            new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                                    command.target = "read_confirmation_mode";
                                    command.read_confirmation_settings = new VAccountSecurity.ReadConfirmationSettings();
                                    command.read_confirmation_settings.read_confirmation_mode = type;

                                    CommandDispatcher.getInstance().sendCommand(command);
                                }
                            }
                        }).show(getActivity().getSupportFragmentManager(), AskSecretDialog.LOG_TAG);
                    }
                });

        dlg.show();
    }

    /**
     * Modes 0, 1 and 2 map to the secret phrase, same-as-unlock and unprotected texts. Other
     * values get the empty resource.
     */
    private void updateProtectAccessToPasswordManagerSummary(int passwordmanager_mode) {
        int s;
        switch (passwordmanager_mode) {
            case 0:
                s = R.string.access_to_password_manager_secret_phrase;
                break;
            case 1:
                s = R.string.access_to_password_manager_same_as_application_unlock;
                break;
            case 2:
                s = R.string.access_to_password_manager_not_protected;
                break;
            default:
                s = R.string.empty;
                break;
        }
        mProtectAccessToPasswordManagerPref.setSummary(s);
    }

    /**
     * Mode 0 is per contact, 1 is never send and 2 is always send, going by the string resources.
     * Unknown values clear the summary.
     */
    private void updateReadConfirmationSummary(int read_confirmation_mode) {
        int s;
        switch (read_confirmation_mode) {
            case 0:
                s = R.string.read_confirmation_mode_per_contact;
                break;
            case 1:
                s = R.string.read_confirmation_mode_never_send;
                break;
            case 2:
                s = R.string.read_confirmation_mode_always_send;
                break;
            default:
                s = R.string.empty;
                break;
        }
        mReadConfirmationPref.setSummary(s);
    }

    /**
     * Unlike the other single-choice settings, this still opens when the store has no security
     * object or no burning settings, with row 0 preselected.
     */
    private void showMessageBurningModeDialog() {
        VAccountSecurity security = VDataStore.getInstance().obtainObject(VAccountSecurity.class);

        AlertDialog dlg = createSingleChoiceDialog(R.array.account_security_messages_burning_entries,
                R.string.account_security_messages_burning,
                security != null && security.burning_mode_settings != null ?
                        security.burning_mode_settings.force_burning_mode : 0,
                new OnParametersSet() {

                    @Override
                    public void onParameterSet(final int type, String s1, String s2) {
                        AskSecretDialog.newInstance(new AskSecretDialog.OnSecretAccepted() {
                            @Override
                            public void onAccept() {
                                // Besides the text, this enables or disables the burning period
                                // preference through updateMessagesBurningPeriodVisibility.
                                updateMessagesBurningModeSummary(type);

                                if (type == 2 || type == 1 || type == 0) {
                                    Command.VAccountSecurityCommand command =
                                            new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                                    command.target = "messages_burning_mode";
                                    command.burning_mode_settings = new VAccountSecurity.BurningModeSettings();
                                    command.burning_mode_settings.force_burning_mode = type;

                                    CommandDispatcher.getInstance().sendCommand(command);
                                }
                            }
                        }).show(getActivity().getSupportFragmentManager(), AskSecretDialog.LOG_TAG);
                    }
                });

        dlg.show();
    }

    /**
     * Mode 0 is per contact, 1 is enabled for all and 2 is disabled for all. The period
     * preference's enabled state is updated at the same time.
     */
    private void updateMessagesBurningModeSummary(int burning_mode) {
        int s;
        switch (burning_mode) {
            case 0:
                s = R.string.account_security_adjustable_per_contact;
                break;
            case 1:
                s = R.string.account_security_enable_for_all_contacts;
                break;
            case 2:
                s = R.string.account_security_disable_for_all_contacts;
                break;
            default:
                s = R.string.empty;
                break;
        }
        mMessagesBurningModePref.setSummary(s);
        updateMessagesBurningPeriodVisibility(burning_mode);
    }

    /**
     * Only mode 1 enables the period preference. Modes 0 and 2, and any other value, disable it.
     */
    private void updateMessagesBurningPeriodVisibility(int burning_mode) {
        boolean enabled;
        switch (burning_mode) {
            case 1:
                enabled = true;
                break;
            default:
                enabled = false;
                break;
        }

        mMessagesBurningPeriodPref.setEnabled(enabled);

    }

    /**
     * Returns early when there is no stored object or no contact list settings block, because the
     * question and answer come from that block.
     */
    private void showGrantAddingToContactlistDialog() {
        final VAccountSecurity security = VDataStore.getInstance().obtainObject(VAccountSecurity.class);
        if (security == null || security.contactlist_settings == null)
            return;

        int contactlist_add_mode = security.contactlist_settings.contactlist_add_mode;
        // Converts the stored mode into a row through sWhoCanAdd. For example, stored mode 1 gives
        // row 2, which also shows the question fields, and mode 2 gives row 3. A mode not in the
        // list gives -1, which leaves no row checked.
        int current_idx = sWhoCanAdd.indexOf(contactlist_add_mode);

        final AlertDialog dlg = createGrantAddingToContactlistDialogDialog(
                R.string.account_security_grant_adding_to_contactlist,
                current_idx,
                new OnParametersSet() {
                    @Override
                    public void onParameterSet(final int type, final String question, final String answer) {
                        AskSecretDialog.newInstance(new AskSecretDialog.OnSecretAccepted() {
                            @Override
                            public void onAccept() {
                                // The summary is built from the mode, so for mode 1 it shows the
                                // freshly typed question and answer.
                                updateAddToContactListSummary(sWhoCanAdd.get(type), question, answer);

                                // The test covers all four entries of sWhoCanAdd, so any row that
                                // maps through the list gets sent.
                                if (sWhoCanAdd.get(type) == -1 ||
                                        sWhoCanAdd.get(type) == 1 || sWhoCanAdd.get(type) == 2 ||
                                        sWhoCanAdd.get(type) == 0) {
                                    Command.VAccountSecurityCommand command =
                                            new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                                    command.target = "contactlist_add_mode";
                                    command.contactlist_settings = new VAccountSecurity.ContactListSettings();
                                    command.contactlist_settings.contactlist_add_mode = sWhoCanAdd.get(type);
                                    // The typed question and answer are sent with every mode, not
                                    // only with the question mode.
                                    command.contactlist_settings.contactlist_add_question = question;
                                    command.contactlist_settings.contactlist_add_answer = answer;

                                    CommandDispatcher.getInstance().sendCommand(command);
                                }
                            }
                        }).show(getActivity().getSupportFragmentManager(), AskSecretDialog.LOG_TAG);
                    }
                },
                security.contactlist_settings.contactlist_add_question,
                security.contactlist_settings.contactlist_add_answer);

        dlg.show();
    }

    private void showWhoCanSendMessagesToMeDialog() {

        // Same early return as the grant-adding helper when the contact list settings block is
        // missing.
        VAccountSecurity security = VDataStore.getInstance().obtainObject(VAccountSecurity.class);
        if (security == null || security.contactlist_settings == null)
            return;

        AlertDialog dlg = createSingleChoiceDialog(R.array.account_security_contactlist_who_can_send_entries,
                R.string.account_security_who_can_send_messages_to_me,
                security.contactlist_settings.contactlist_rx_events, new OnParametersSet() {

                    @Override
                    public void onParameterSet(final int type, String s1, String s2) {
                        AskSecretDialog.newInstance(new AskSecretDialog.OnSecretAccepted() {
                            @Override
                            public void onAccept() {
                                updateWhoCanSendSummary(type);

                                // Only 0 (anyone) and 1 (only authorized contacts) are sent.
                                if (type == 0 || type == 1) {
                                    Command.VAccountSecurityCommand command =
                                            new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                                    command.target = "contactlist_rx_events_mode";
                                    command.contactlist_settings = new VAccountSecurity.ContactListSettings();
                                    command.contactlist_settings.contactlist_rx_events = type;

                                    CommandDispatcher.getInstance().sendCommand(command);
                                }
                            }
                        }).show(getActivity().getSupportFragmentManager(), AskSecretDialog.LOG_TAG);
                    }
                });

        dlg.show();
    }

    /**
     * Maps 0 to anyone and 1 to only authorized contacts. Other values show the empty resource.
     */
    private void updateWhoCanSendSummary(int contactlist_rx_events) {
        int s;
        switch (contactlist_rx_events) {
            case 0:
                s = R.string.account_security_anyone;
                break;
            case 1:
                s = R.string.account_security_only_authorized_contacts;
                break;
            default:
                s = R.string.empty;
                break;
        }
        mWhoCanSendMessagesToMePref.setSummary(s);
    }

    /**
     * Unlike the other summary helpers, this builds a String so that mode 1 can append the
     * question and answer. For example, question "Who?" with answer "me" gives the question-mode
     * text followed by " - Who? me". A null question or answer becomes empty, and an unknown mode
     * leaves the summary as an empty string.
     */
    private void updateAddToContactListSummary(int contactlist_add, String question, String answer) {
        String s = "";
        switch (contactlist_add) {
            case -1:
                s = getString(R.string.account_security_always);
                break;
            case 0:
                s = getString(R.string.account_security_my_authorization_is_required);
                break;
            case 1:
                s =
                        getString(R.string.account_security_after_answering_the_question) + " - " +
                                (question == null ? "" : question) + " " + (answer == null ? "" : answer);
                break;
            case 2:
                s = getString(R.string.account_security_never);
                break;
        }

        mGrantAddingToContactlistPref.setSummary(s);
    }

    private void showBurningPeriodDialog() {
        // Configured for a null contact with the disabled item hidden. The stored period is
        // preselected only when the burning settings block exists.
        final BurningModeDialog dialog = new BurningModeDialog();
        dialog.hideDisabledItem(true);

        dialog.setContact(null, false);

        VAccountSecurity security = VDataStore.getInstance().obtainObject(VAccountSecurity.class);
        if (security != null && security.burning_mode_settings != null) {

            dialog.setPeriod(security.burning_mode_settings.burning_mode_period);
        }

        dialog.setListener(new BurningModeDialog.OnBurningModeSetListener() {
            @Override
            public void updateBurningPeriod(final int period) {
                AskSecretDialog.newInstance(new AskSecretDialog.OnSecretAccepted() {
                    @Override
                    public void onAccept() {
                        // A period of 0 or less is ignored after the secret is accepted: nothing
                        // is sent and the summary stays as it was.
                        if (period > 0) {
                            Command.VAccountSecurityCommand command =
                                    new Command.VAccountSecurityCommand(Command.CommandId.ciSetParameter);
                            command.target = "messages_burning_period";
                            command.burning_mode_settings = new VAccountSecurity.BurningModeSettings();
                            command.burning_mode_settings.burning_mode_period = period;

                            CommandDispatcher.getInstance().sendCommand(command);

                            // The summary text is looked up in
                            // BurningModeDialog.mBurningPeriodName by the period value itself, the
                            // same lookup bind uses.
                            mMessagesBurningPeriodPref.setSummary(BurningModeDialog.mBurningPeriodName.get(period));
                        }
                    }
                }).show(getActivity().getSupportFragmentManager(), AskSecretDialog.LOG_TAG);


            }
        });

        // Shown as a fragment under a fixed tag through the activity's support fragment manager,
        // so getActivity must not be null at this point.
        dialog.show(getActivity().getSupportFragmentManager(), "BurningModeDialog");
    }

    /**
     * A null object leaves every summary unchanged. Because this runs at creation and after every
     * store change, each step here has to tolerate being repeated.
     */
    private void bind(VAccountSecurity security) {
        if (security != null) {
            // Disabled timers show the off text. Enabled ones put the period into the format
            // string, so period 10 fills its placeholder with "10".
            if (!security.autoLogoutInactivityEnabled) {
                mAutoLogoutInactivityPref.setSummary(getActivity().getString(R.string.off));
            } else {
                mAutoLogoutInactivityPref.setSummary(
                        String.format(getActivity().getString(R.string._s_minutes_of_inactivity_before_logout),
                                String.valueOf(security.autoLogoutInactivityPeriod)));
            }

            if (!security.autoLogoutOfflineEnabled) {
                mAutoLogoutOfflinePref.setSummary(getActivity().getString(R.string.off));
            } else {
                mAutoLogoutOfflinePref.setSummary(
                        String.format(getActivity().getString(R.string._s_minutes_of_offline_before_logout),
                                String.valueOf(security.autoLogoutOfflinePeriod)));
            }

            if (!security.lockInactivityEnabled) {
                mAutoLockInactivityPref.setSummary(getActivity().getString(R.string.off));
            } else {
                mAutoLockInactivityPref.setSummary(
                        String.format(getActivity().getString(R.string._s_minutes_of_inactivity_before_lock),
                                String.valueOf(security.lockInactivityPeriod)));
            }

            // A stored index outside the resource array leaves the summary untouched instead of
            // throwing. For example, a type of 5 with four entries changes nothing.
            String[] unlock_code_types = getResources().getStringArray(R.array.list_unlock_code_types);
            if (security.unlockCodeType >= 0 && security.unlockCodeType < unlock_code_types.length) {
                mUnlockCodeTypePref.setSummary(unlock_code_types[security.unlockCodeType]);
            }

            String[] fakesecret_types = getResources().getStringArray(R.array.list_fakesecret_types);
            if (security.fakeMode >= 0 && security.fakeMode < fakesecret_types.length) {
                mFakeSecretPref.setSummary(fakesecret_types[security.fakeMode]);
            }

            // Each nested settings block is optional. A summary is updated only when its block is
            // present, so a missing block keeps the previous text.
            if (security.contactlist_settings != null) {
                updateWhoCanSendSummary(security.contactlist_settings.contactlist_rx_events);
                updateAddToContactListSummary(security.contactlist_settings.contactlist_add_mode,
                        security.contactlist_settings.contactlist_add_question,
                        security.contactlist_settings.contactlist_add_answer);
            }

            if (security.hide_ip_settings != null) {
                updateHideIpSummary(security.hide_ip_settings.hide_ip_mode);
            }

            if (security.passwordmanager_settings != null) {
                updateProtectAccessToPasswordManagerSummary(security.passwordmanager_settings.passwordmanager_mode);
            }

            if (security.read_confirmation_settings != null) {
                updateReadConfirmationSummary(security.read_confirmation_settings.read_confirmation_mode);
            }

            if (security.burning_mode_settings != null) {
                updateMessagesBurningModeSummary(security.burning_mode_settings.force_burning_mode);
                updateMessagesBurningPeriodVisibility(security.burning_mode_settings.force_burning_mode);
                // The period summary comes from the same name lookup used when a new period is
                // accepted.
                mMessagesBurningPeriodPref.setSummary(BurningModeDialog.mBurningPeriodName.get(security.burning_mode_settings.burning_mode_period));
            }

            // When the secret is a password, the separate password preference is removed from the
            // secret group. Any exception from the lookup, the cast or the removal is printed, and
            // bind carries on.
            if (security.sc_is_password) {
                try {
                    PreferenceGroup group = (PreferenceGroup) findPreference("key_pref_secret_group");
                    group.removePreference(findPreference("key_pref_password"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When certificate checking is not supported, its whole category is removed from the
            // root screen, with the same print-and-continue handling.
            if (!security.is_check_certificates_supported) {
                try {
                    PreferenceScreen group = (PreferenceScreen) findPreference("screen");
                    group.removePreference((PreferenceCategory) findPreference("key_group_check_certificates"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Shows reply text, such as a command message, as a centered toast.
     */
    private void showError(String message) {
        Utils.showToastCentered(getActivity(), message);
    }

    /**
     * Resource-id variant, used for the local validation and permission errors.
     */
    private void showError(int strResId) {
        Utils.showToastCentered(getActivity(), strResId);
    }

    /**
     * Builds a titled single-choice list with OK and Cancel buttons. OK reports the checked row
     * with two empty strings and then dismisses. An out-of-range storedIndex checks row 0: for
     * example, 5 on a three-entry array checks row 0, while 1 checks row 1.
     */
    private AlertDialog createSingleChoiceDialog(int entriesId, int titleId,
                                                 int storedIndex, final OnParametersSet onParametersSet) {

        String[] values = getResources().getStringArray(entriesId);
        int checked;
        if (storedIndex < 0 || storedIndex >= values.length)
            checked = 0;
        else {
            checked = storedIndex;
        }

        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity(), R.style.MaterialThemeDialog);
        builder.setTitle(titleId);
        // No item listener is set, so the choice is read only when OK is pressed.
        builder.setSingleChoiceItems(entriesId, checked, null);
        // Buttons get null listeners here. The real OK handler is attached in onShow because
        // getButton returns null until the dialog has been shown.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.cancel, null);

        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setButtonsColor(dlg);

                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        // Position of the checked row in the dialog's ListView. Cancel just
                        // closes, with no callback.
                        int chosen = alertDialog.getListView().getCheckedItemPosition();

                        if (onParametersSet != null)
                            onParametersSet.onParameterSet(chosen, "", "");

                        dlg.dismiss();
                    }
                });
            }
        });

        return dlg;
    }

    /**
     * Selects the row whose entry in list_time_entrie_values parses to the current period. If no
     * entry matches, the last row, the custom value, is selected and the edit field shows the
     * number. For example, a current value of 45 with no matching entry selects the last row and
     * pre-fills 45.
     */
    private AlertDialog createTimeDialog(int titleId, int current_time_entrie,
                                         final OnParametersSet onParametersSet) {
        String[] times = getResources().getStringArray(R.array.list_time_entrie_values);
        // Defaults to the last row, so the loop only needs to find a match.
        int selected = times.length - 1;
        for (int i = 0; i < times.length; ++i) {
            // Each entry is parsed with 0 passed as the fallback, and the first matching entry
            // wins.
            if (current_time_entrie == Utils.strToInt(times[i], 0)) {
                selected = i;
                break;
            }
        }

        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity(), R.style.MaterialThemeDialog);
        builder.setTitle(titleId);
        // The custom-value field is visible only while the last row is selected. The phone input
        // class gives a numeric, phone-style keyboard.
        final EditText customView = new EditText(getActivity());
        if (selected == times.length - 1) {
            customView.setText(String.valueOf(current_time_entrie));
        } else {
            customView.setVisibility(View.GONE);
        }

        customView.setHint(R.string.enter_value);
        customView.setInputType(InputType.TYPE_CLASS_PHONE);

        builder.setSingleChoiceItems(R.array.list_time_entries, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                ListView listView = alertDialog.getListView();

                // Picking any row but the last reports its value at once, which opens the secret
                // prompt without pressing OK. The last row only reveals and focuses the custom
                // field.
                if (which != listView.getCount() - 1) {
                    customView.setVisibility(View.GONE);

                    String[] times = getResources().getStringArray(R.array.list_time_entrie_values);
                    // The bounds check covers a labels array that is longer than the values array.
                    if (which < times.length && which >= 0) {
                        int time = Utils.strToInt(times[which], 0);
                        onParametersSet.onParameterSet(time, "", "");
                    }
                } else {
                    customView.setVisibility(View.VISIBLE);
                    customView.requestFocus();
                }
            }
        });

        builder.setView(customView);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.cancel, null);

        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setButtonsColor(dlg);

                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        ListView listView = alertDialog.getListView();
                        int chosen = listView.getCheckedItemPosition();

                        // OK on the last row parses the custom field. A value of 0 or less shows
                        // an error and reports nothing. This handler never dismisses the dialog;
                        // the caller closes it after the secret is accepted.
                        if (chosen == listView.getCount() - 1) {
                            int time = Utils.strToInt(customView.getText().toString(), 0);
                            if (time <= 0) {
                                showError(R.string.invalid_time_period_);
                            } else {
                                onParametersSet.onParameterSet(time, "", "");
                            }
                        } else {
                            // OK on any other row reports that row's value again, the same as the
                            // immediate report on click.
                            String[] times = getResources().getStringArray(R.array.list_time_entrie_values);
                            if (chosen < times.length && chosen >= 0) {
                                int time = Utils.strToInt(times[chosen], 0);
                                onParametersSet.onParameterSet(time, "", "");
                            }
                        }
                    }
                });
            }
        });

        return dlg;
    }

    /**
     * Row 2, mode 1 in sWhoCanAdd, shows a question-and-answer panel. The callback always receives
     * the checked row plus both field texts.
     */
    private AlertDialog createGrantAddingToContactlistDialogDialog(int titleId,
                                                                   int current_method,
                                                                   final OnParametersSet onParametersSet,
                                                                   String question,
                                                                   String answer) {

        final AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity(), R.style.MaterialThemeDialog);
        builder.setTitle(titleId);

        final View customView = getActivity().getLayoutInflater().inflate(R.layout.view_adding_to_contactlist_question, null);
        final EditText questionEdit = (EditText) customView.findViewById(R.id.question_edit);
        final EditText answerEdit = (EditText) customView.findViewById(R.id.answer_edit);

        // Returns null when the inflated layout lacks either edit field.
        if (questionEdit == null || answerEdit == null)
            return null;

        // The fields start with the stored question and answer, so pressing OK without editing
        // sends them back unchanged.
        questionEdit.setText(question);
        answerEdit.setText(answer);

        // The panel starts visible only when the preselected row is 2.
        customView.setVisibility(current_method == 2 ? View.VISIBLE : View.GONE);

        builder.setSingleChoiceItems(R.array.account_security_contactlist_grant_adding_entries, current_method,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Switching rows only toggles the panel. Nothing is reported until OK.
                        customView.setVisibility(which == 2 ? View.VISIBLE : View.GONE);
                    }
                });

        builder.setView(customView);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.cancel, null);

        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setButtonsColor(dlg);

                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        ListView listView = alertDialog.getListView();
                        int chosen = listView.getCheckedItemPosition();

                        String question = questionEdit.getText().toString();
                        String answer = answerEdit.getText().toString();

                        // Both texts are passed even while the panel is hidden, so the stored
                        // question and answer carry through a change to another mode.
                        onParametersSet.onParameterSet(chosen, question, answer);

                        dlg.dismiss();
                    }
                });
            }
        });

        return dlg;
    }

    /**
     * The last row of list_unlock_code_types calls for a custom code typed twice into the first
     * two edits of a ThreeEditsWidget. Other rows need no code.
     */
    private AlertDialog createUnlockCodeDialog(int titleId, int current_type, String current_code,
                                               final OnParametersSet onParametersSet) {
        final AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity(), R.style.MaterialThemeDialog);
        builder.setTitle(titleId);

        final ThreeEditsWidget customView = new ThreeEditsWidget(getActivity());
        // Hides the labels and the third edit, leaving just the code and its repeat.
        customView.label1.setVisibility(View.GONE);
        customView.label2.setVisibility(View.GONE);
        customView.label3.setVisibility(View.GONE);
        customView.edit3.setVisibility(View.GONE);
        customView.edit1.setHint(R.string.code);
        customView.edit2.setHint(R.string.repeat_code);
        // The password variation masks the typed code, and edit2 gets the same treatment below.
        customView.edit1.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        customView.edit2.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // The code fields start visible only when the stored type is the last row's index.
        if (getResources().getStringArray(R.array.list_unlock_code_types).length - 1 == current_type) {
            customView.setVisibility(View.VISIBLE);
        } else {
            customView.setVisibility(View.GONE);
        }

        builder.setSingleChoiceItems(R.array.list_unlock_code_types, current_type, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // Any other row reports immediately, skipping OK and going straight to the secret
                // prompt. Choosing the last row reveals the code fields and waits for OK.
                if (which != alertDialog.getListView().getCount() - 1) {
                    customView.setVisibility(View.GONE);

                    onParametersSet.onParameterSet(which, "", "");
                } else {
                    customView.setVisibility(View.VISIBLE);
                    customView.edit1.requestFocus();
                }
            }
        });

        builder.setView(customView);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.cancel, null);

        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setButtonsColor(dlg);

                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        ListView listView = alertDialog.getListView();
                        int chosen = listView.getCheckedItemPosition();

                        if (chosen == listView.getCount() - 1) {
                            String code1 = customView.edit1.getText().toString();
                            String code2 = customView.edit2.getText().toString();

                            // Mismatched codes, or codes that are blank after trimming, clear both
                            // fields, refocus the first, reopen the keyboard and show a toast.
                            // Nothing is reported, so the dialog stays open for another try.
                            if (!code1.equals(code2) || code1.trim().isEmpty()) {
                                customView.edit1.setText("");
                                customView.edit2.setText("");
                                customView.edit1.requestFocus();

                                Utils.showInputMethod(customView.edit1);
                                Utils.showToastCentered(getActivity(), R.string.codes_didn_t_match);
                            } else {
                                // code2 is passed, and it equals code1 at this point.
                                onParametersSet.onParameterSet(chosen, code2, "");
                            }
                        } else {
                            // OK on any other row reports it with an empty code.
                            onParametersSet.onParameterSet(chosen, "", "");
                        }
                    }
                });
            }
        });

        return dlg;
    }


    /**
     * Row 0 turns the fake secret off and needs no text. Any other row needs a non-empty fake
     * secret, typed twice, that differs from the stored real secret. current_secret is not read.
     */
    private AlertDialog createFakeSecretDialog(int titleId, int current_value, String current_secret,
                                               final OnParametersSet onParametersSet) {
        final AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity(), R.style.MaterialThemeDialog);
        builder.setTitle(titleId);

        final ThreeEditsWidget customView = new ThreeEditsWidget(getActivity());
        customView.label1.setVisibility(View.GONE);
        customView.label2.setVisibility(View.GONE);
        customView.label3.setVisibility(View.GONE);
        customView.edit3.setVisibility(View.GONE);
        // Single-line fields, with hints only. No masking input type is set here, unlike the code
        // and password dialogs.
        customView.edit1.setSingleLine(true);
        customView.edit2.setSingleLine(true);
        customView.edit1.setHint(R.string.fake_secret);
        customView.edit2.setHint(R.string.repeat_fake_secret);

        // The fields start visible when the stored mode is above 0.
        if (current_value > 0) {
            customView.setVisibility(View.VISIBLE);
        } else {
            customView.setVisibility(View.GONE);
        }

        builder.setSingleChoiceItems(R.array.list_fakesecret_types, current_value, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 reports at once and hides the fields. Other rows reveal them and wait for
                // OK.
                if (which == 0) {
                    customView.setVisibility(View.GONE);
                    onParametersSet.onParameterSet(which, "", "");
                } else {
                    customView.setVisibility(View.VISIBLE);
                    customView.edit1.requestFocus();
                }
            }
        });

        builder.setView(customView);

        builder.setNeutralButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, null);

        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                setButtonsColor(dlg);

                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog dlg = (AlertDialog) dialog;
                        int chosen = dlg.getListView().getCheckedItemPosition();

                        // Checks run in order: empty, mismatch, then equal to the main secret. For
                        // example, "abc" typed with "abd" fails on the mismatch before the main
                        // secret is compared. With no stored object, the main-secret comparison is
                        // skipped.
                        if (chosen > 0) {
                            VAccountSecurity s = VDataStore.getInstance().obtainObject(VAccountSecurity.class);
                            String fakesecret1 = customView.edit1.getText().toString();
                            String fakesecret2 = customView.edit2.getText().toString();

                            if (fakesecret1.isEmpty()) {
                                showError(R.string.fake_secret_cannot_be_empty_);
                            } else if (!fakesecret1.equals(fakesecret2)) {
                                showError(R.string.secrets_do_not_match_);
                            } else if (s != null && fakesecret1.equals(s.secret)) {
                                showError(R.string.fake_secret_must_differ_from_your_main_secret_);
                            } else {
                                onParametersSet.onParameterSet(chosen, fakesecret1, "");
                            }
                        } else {
                            // OK on row 0 reports it with an empty secret.
                            onParametersSet.onParameterSet(chosen, "", "");
                        }
                    }
                });
            }
        });

        return dlg;
    }

    /**
     * Applies the primary text color to whichever of the three buttons exists. The null checks
     * matter because most dialogs here have positive and neutral buttons, while askSecret has
     * positive and negative ones. It is called from onShow, after the buttons exist.
     */
    private void setButtonsColor(AlertDialog dlg) {
        if (dlg.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
        }
        if (dlg.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
        }
        if (dlg.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
        }
    }

    /**
     * Three masked fields: old password, new password and repeated new password. Only the new pair
     * is validated here; the old password is passed through as typed.
     */
    private AlertDialog createPasswordDialog(int titleId, final OnParametersSet onParametersSet) {
        final AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity(), R.style.MaterialThemeDialog);
        builder.setTitle(titleId);

        final ThreeEditsWidget customView = new ThreeEditsWidget(getActivity());
        // The first two labels stay visible and the third label is hidden, although the repeat
        // field under it stays.
        customView.label3.setVisibility(View.GONE);
        customView.label1.setText(R.string.old_password_);
        customView.label2.setText(R.string.new_password_);
        customView.edit1.setHint(R.string.old_password);
        customView.edit2.setHint(R.string.new_password);
        customView.edit3.setHint(R.string.repeat_new_password);
        customView.edit1.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        customView.edit2.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        customView.edit3.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        builder.setView(customView);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.cancel, null);

        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                setButtonsColor(dlg);

                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newPassword = customView.edit2.getText().toString();
                        String newPasswordRep = customView.edit3.getText().toString();

                        // An empty new password or a mismatched repeat is rejected with a toast.
                        // On success the callback receives type 0 and the old and new passwords,
                        // and the dialog stays open to wait for dispatchCommand.
                        if (newPassword.isEmpty()) {
                            showError(R.string.new_password_can_not_be_empty_);
                        } else if (!newPassword.equals(newPasswordRep)) {
                            showError(R.string.new_entered_password_and_check_password_do_not_match);
                        } else {
                            onParametersSet.onParameterSet(0,
                                    customView.edit1.getText().toString(),
                                    customView.edit2.getText().toString()
                            );
                        }
                    }
                });
            }
        });

        return dlg;
    }

    /**
     * Prompts for the current private secret and calls onAccept only when the typed text equals
     * the secret in the stored VAccountSecurity. A wrong entry, or no stored object, shows an
     * error and keeps the prompt open.
     */
    private void askSecret(final OnSecretAccepted onSecretAccepted) {

        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity(), R.style.MaterialThemeDialog);
        builder.setTitle(R.string.enter_actual_private_secret);
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_ask_secret, null);
        final EditText mCodeEdit = (EditText) view.findViewById(R.id.edittext);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                setButtonsColor(dlg);

                // The OK listener is replaced after show, so a wrong secret does not auto-dismiss
                // the prompt.
                Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                mCodeEdit.setFocusable(true);
                Utils.showInputMethod(mCodeEdit);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VAccountSecurity s = VDataStore.getInstance().obtainObject(VAccountSecurity.class);
                        // Compared as an exact string, so extra spaces or a difference in case
                        // count as a wrong secret.
                        if (s != null && mCodeEdit.getText().toString().equals(s.secret)) {
                            // The prompt is dismissed before onAccept runs, so it is already gone
                            // when the callback sends its command and closes the dialog beneath
                            // it.
                            dialog.dismiss();
                            onSecretAccepted.onAccept();
                        } else {
                            showError(R.string.invalid_secret);
                        }
                    }
                });
            }
        });
        dlg.show();

        // Focus and the keyboard are requested again right after show, in addition to the request
        // made in onShow.
        mCodeEdit.requestFocus();
        Utils.showInputMethod(mCodeEdit);
    }

    @Override
    public void onDrawerAction(boolean opened) {
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Returns false for every back press.
        return false;
    }

    /**
     * Result of the settings dialogs. type is a row index or a period, and s1 and s2 carry texts
     * whose meaning depends on the dialog: code, fake secret, question and answer, or old and new
     * password. Unused strings are empty.
     */
    private interface OnParametersSet {
        void onParameterSet(int type, String s1, String s2);
    }

    /**
     * Used by askSecret. The single-choice and period settings use AskSecretDialog's own interface
     * of the same name instead.
     */
    private interface OnSecretAccepted {
        void onAccept();
    }
}
