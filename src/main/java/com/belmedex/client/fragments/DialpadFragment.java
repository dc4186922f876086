/*
 * Drives a dial pad screen where the user types or picks a phone number, then starts a call or
 * adds the number to the phonebook by sending commands through CommandDispatcher, while showing
 * the account balance from the cached VSubscriptions object. The static mLastPhoneNumber carries
 * the digits across pauses and fragment instances: it is written in onPause and by contact picks,
 * and read back in onCreateView and onResume. Picking a contact runs from a permission check to an
 * ACTION_PICK activity to onActivityResult. A single number fills the pad at once, while several
 * numbers are parked in mPhoneNumbers until onResume shows a selection dialog. The balance
 * listener is registered in onStart and removed in onStop.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.adapters.PhoneListAdapter;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VSubscriptions;
import com.belmedex.client.utils.Dialogs;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.widgets.DialerPadWidget;

import java.util.ArrayList;

public class DialpadFragment extends Fragment implements VDataChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {

	private final static String LOG_TAG = "DialpadFragment";
	private static final boolean D = VEnvironment.isDebuggable();
	/**
	 * Used both to launch the contact picker and to recognise its result in onActivityResult.
	 */
	public static final int TAKE_PHONECONTACT_REQUEST_CODE =  244;
	/**
	 * Bundle keys for a pending phone selection; onSaveInstanceState writes both together and
	 * onCreateView restores only when both are present.
	 */
	protected static final String PB_CONTACT = "pb_contact";
	protected static final String PHONE_NUMBERS = "phone_numbers";
	/**
	 * Never reassigned here, so updateActivitybackButton always passes false to the host.
	 */
	private static boolean mCallLogFragmentUsed = true;
	/**
	 * Static, so the digits outlive this instance and are shared by every DialpadFragment in the
	 * process.
	 */
	protected static String mLastPhoneNumber = null; 

	private Toolbar mToolbar;
	private RelativeLayout mDialerLayout;
	private DialerPadWidget mPad;
	private ImageView mPhoneContacts;
	private ImageView mAddToPhonebook;
	private ImageView mCall;
	private TextView mSubscriptionInfo;
	private TextView mBalanceValue;
	private AlertDialog mPhoneSelectionDialog;
	/**
	 * Numbers of a multi-number contact, non-null only from a contact result or state restore
	 * until the next onResume turns them into a dialog.
	 */
	ArrayList<PhoneListAdapter.Phone> mPhoneNumbers;
	String mSelectPhoneDialogTitle;

	public static DialpadFragment newInstance() {
		return new DialpadFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts as an empty string so onCreateView hands the pad a non-null value;
		// onActivityResult or a list click can set it back to null later.
		if (mLastPhoneNumber == null) {
			mLastPhoneNumber = "";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dialpad, container, false);
		mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
		if (getActivity() instanceof AppCompatActivity) {
			((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mToolbar.setNavigationIcon(R.drawable.vector_ic_close);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		mDialerLayout = (RelativeLayout)v.findViewById(R.id.dialer_layout);
		mPad = (DialerPadWidget)v.findViewById(R.id.dialer_pad);
		mCall = (ImageView)v.findViewById(R.id.dialer_call);
		mAddToPhonebook = (ImageView)v.findViewById(R.id.dialer_add_to_phonebook);
		mPhoneContacts = (ImageView)v.findViewById(R.id.dialer_phone_contacts);

		mBalanceValue = (TextView)v.findViewById(R.id.dialer_balance_value);
		mSubscriptionInfo = (TextView)v.findViewById(R.id.dialer_subscription_info);
		mSubscriptionInfo.setText(Html.fromHtml(getString(R.string.more__link)));

		mCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without audio permissions the click only requests them;
				// onRequestPermissionsResult replays only the contacts click, so the user must tap
				// call again after granting.
				if (!UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
					UtilsPermissions.AudioCall.requestPermissions(getActivity());
					return;
				}
				// Switches off speaker routing before the call command is sent.
				AudioModeProvider.getInstance().routeToSpeaker(getContext(), false);
				Command.VContactListCommand command = new Command.VContactListCommand(Command.CommandId.ciStartPhoneCall);
				command.phone = mPad.getValue();
				CommandDispatcher.getInstance().sendCommand(command);
			}
		});

		mAddToPhonebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Command.VContactListCommand command = new Command.VContactListCommand(Command.CommandId.ciAddToPhonebook);
				command.phone = mPad.getValue();
				CommandDispatcher.getInstance().sendCommand(command);
			}
		});

		mPhoneContacts.setOnClickListener(mPhoneContactsClick);
		mSubscriptionInfo.setOnClickListener(mSubscriptionInfoClick);
		// Restores a selection that was pending when the state was saved, so onResume can still
		// show its dialog.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(PB_CONTACT) && savedInstanceState.containsKey(PHONE_NUMBERS)) {
				mPhoneNumbers = savedInstanceState.getParcelableArrayList(PHONE_NUMBERS);
				mSelectPhoneDialogTitle = savedInstanceState.getString(PB_CONTACT);
			}
		}
		mPad.setValue(mLastPhoneNumber);
		return v;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Runs when attached, before any view exists, so the host's back icon is set early.
		updateActivitybackButton();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The pad and dialog are released here; dismissing the dialog keeps it from outliving the
		// fragment's window.
		if (mPad != null) {
			mPad.setViewListener(null);
			mPad.destroy();
			mPad = null;
		}
		if (mPhoneContacts != null) {
			mPhoneContacts.setOnClickListener(null);
		}
		if (mSubscriptionInfo != null) {
			mSubscriptionInfo.setOnClickListener(null);
		}
		if (mPhoneSelectionDialog != null) {
			mPhoneSelectionDialog.dismiss();
		}
		mOnPhoneClickListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes something only while a multi-number pick is waiting for onResume.
		if (mPhoneNumbers != null) {
			outState.putParcelableArrayList(PHONE_NUMBERS, mPhoneNumbers);
			outState.putString(PB_CONTACT, mSelectPhoneDialogTitle);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (D) Log.d(LOG_TAG, "onStart");
		// Binds the current cached value right away, so the balance shows before any change event
		// arrives.
		VDataStore.getInstance().setOnDataCacheListener(this);
		bind(VDataStore.getInstance().obtainObject(VSubscriptions.class));
	}

	@Override
	public void onResume() {
		super.onResume();
        if (D) Log.d(LOG_TAG, "onResume");
		// Re-applies the shared number, which a list click or another instance may have changed
		// since onCreateView; a null left by an empty contact pick skips this and leaves the pad
		// as cleared.
		if (mLastPhoneNumber != null) {
			mPad.setValue(mLastPhoneNumber);
		}
		if(getActivity() != null && getActivity().getWindow() != null) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		// The dialog is built here rather than in onActivityResult because Android delivers
		// activity results before the fragment resumes; clearing the fields keeps it from being
		// rebuilt on later resumes or saved again.
		if (mPhoneNumbers != null) {
			if (D) Log.d(LOG_TAG, "createPhoneSelectionDialog");
			mPhoneSelectionDialog = Dialogs.createPhoneSelectionDialog(getActivity(), getActivity().getLayoutInflater(), mSelectPhoneDialogTitle, mPhoneNumbers, mOnPhoneClickListener);
			mPhoneSelectionDialog.show();
			mPhoneNumbers = null;
			mSelectPhoneDialogTitle = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		VDataStore.getInstance().removeOnDataCacheListener(this);
        if (D) Log.d(LOG_TAG, "onStop");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mPad != null) {
			// Saves the typed digits so the next onResume or a new instance shows them.
			mLastPhoneNumber = mPad.getValue();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first so a cancelled or failed pick drops any older pending list.
		mPhoneNumbers = null;
		if (D) Log.d(LOG_TAG, ">>> dbg dialer 1");
		if (resultCode==Activity.RESULT_OK) {
			if (D) Log.d(LOG_TAG, ">>> dbg dialer 2");
			switch (requestCode) {
				case TAKE_PHONECONTACT_REQUEST_CODE: {
					if (D) Log.d(LOG_TAG, ">>> dbg dialer 3");
					Uri contactData = data.getData();
					Cursor c =  getActivity().getContentResolver().query(contactData, null, null, null, null);
					Utils.PhoneContactInfo i = Utils.getContactPhoneNumbers(c, getActivity());
					if (i != null && i.mNumbers != null) {
						if (D) Log.d(LOG_TAG, ">>> dbg dialer sz = " + i.mNumbers.size());
						// Example: a contact with one number fills the pad directly; a contact
						// with two numbers parks both, and onResume shows a dialog titled with the
						// display name.
						if (i.mNumbers.size() == 1) {
							mPad.setValue(i.mNumbers.get(0).mNumber);
							mLastPhoneNumber = i.mNumbers.get(0).mNumber;
							mPhoneNumbers = null;
						} else if (i.mNumbers.size() > 1) {
							mPhoneNumbers = i.mNumbers;
							mSelectPhoneDialogTitle = i.mDisplayName;
						}
					}
					// A missing result or a contact with zero numbers clears the pad and sets the
					// shared number to null.
					if (i == null || i.mNumbers == null || i.mNumbers != null && i.mNumbers.size() == 0) {
						mPad.setValue("");
						mPhoneNumbers = null;
						mLastPhoneNumber = null;
						mSelectPhoneDialogTitle = null;
					}
					// The cursor is closed only after Utils.getContactPhoneNumbers has read it.
					if (c != null) {
						c.close();
					}
					break;
				}
			}
		}
	}


	private View.OnClickListener mSubscriptionInfoClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			VCAccount.showAccountInfo();
		}
	};

	private AdapterView.OnItemClickListener mOnPhoneClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (D) Log.d(LOG_TAG, "onItemClick "+parent);
			String mPhoneNumber = null;
			// Reads the chosen number from the PhoneListAdapter; any other parent or a null item
			// leaves mPhoneNumber null, which then clears the pad and the shared number.
			if (parent instanceof ListView) {
				ListView lv = (ListView)parent;
				if (lv.getAdapter() instanceof PhoneListAdapter) {
					PhoneListAdapter adapter = (PhoneListAdapter)lv.getAdapter();
					PhoneListAdapter.Phone phone = adapter.getItem(position);
					if (phone != null) {
						mPhoneNumber = phone.mNumber;
						if (D) Log.d(LOG_TAG, "phone "+mPhoneNumber);
					}
				}
			} else {
				if (D) Log.d(LOG_TAG, "not listview");
			}
			if (mPhoneSelectionDialog != null) {
				if (D) Log.d(LOG_TAG, "dismiss");
				mPhoneSelectionDialog.dismiss();
			}
			mLastPhoneNumber = mPhoneNumber;
			if (D) Log.d(LOG_TAG, "mOnPhoneClickListener "+mPhoneNumber);
			mPad.setValue(mPhoneNumber);
		}
	};

	private View.OnClickListener mPhoneContactsClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A missing contacts permission triggers a request; a grant re-runs this click through
			// onRequestPermissionsResult.
			if (!UtilsPermissions.Contacts.hasAllPermissionsGranted(getActivity())) {
				UtilsPermissions.Contacts.requestPermissions(getActivity());
				return;
			}
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI); 
			// When nested, the picker is started from the parent fragment, otherwise from this
			// fragment, and nothing is started when detached.
			if (getParentFragment() != null) {
				if (D) Log.d(LOG_TAG, ">>> dbg dialer -1");
				getParentFragment().startActivityForResult(intent, TAKE_PHONECONTACT_REQUEST_CODE);
			} else if (getActivity() != null) {
				if (D) Log.d(LOG_TAG, ">>> dbg dialer 0");
				startActivityForResult(intent, TAKE_PHONECONTACT_REQUEST_CODE);
			}
		}
	};

	@Override
	public void onDataChange(Object data) {
		// Other objects reported by the data store are ignored.
		if (data instanceof VSubscriptions) {
			bind((VSubscriptions)data);
		}
	}

	private void bind(VSubscriptions subscriptions) {
		if (subscriptions != null) {
			// Example: balance 12.5 with currency "USD" becomes "12.50 USD"; String.format uses
			// the default locale, so the decimal separator can be a comma.
			mBalanceValue.setText(String.format("%.2f %s", subscriptions.balance, subscriptions.currency));
		}
	}

	private void updateActivitybackButton() {
		// Only hosts implementing IBackIconListener are told; other activities are left alone.
		if (getActivity() instanceof VBaseFragment.IBackIconListener) {
			((VBaseFragment.IBackIconListener) getActivity()).setBackIconEnabled(!mCallLogFragmentUsed);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the contacts request is handled here; other codes go to the superclass.
		if (requestCode == UtilsPermissions.Contacts.requestId()) {
			if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
				mPhoneContactsClick.onClick(mPhoneContacts);
			} else {
				UtilsPermissions.Contacts.showMissingPermissionError(getActivity());
			}
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A "phone" extra on the host intent prefills the pad after onCreateView has applied the
		// stored number, and it also replaces the shared number so onResume shows the same value.
		if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("phone")) {
			String phone = getActivity().getIntent().getExtras().getString("phone");
			if (phone != null) {
				phone = phone.trim();
			}
			// Both branches set the pad and the shared number to the trimmed extra, so the value
			// is used whether or not it matches Patterns.PHONE.
			if (mPad != null && Utils.checkString(phone) && Patterns.PHONE.matcher(phone).matches()) {
				mPad.setValue(phone);
				mLastPhoneNumber = phone;
			} else {
				mPad.setValue(phone);
				mLastPhoneNumber = phone;
			}
			// Removing the extra makes the prefill happen once, so a recreated view does not
			// overwrite later edits.
			getActivity().getIntent().removeExtra("phone");
		}
	}

}
