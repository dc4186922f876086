/*
 * Shows the screen telling the user an activation mail was sent, with an HTML message that is kept
 * across recreation through the saved-state bundle. The message can be set through setMessage
 * before or after the view exists. setMessage writes to the text view only once it is inflated,
 * and onCreateView and onResume apply the stored message otherwise. The close button returns
 * RESULT_OK with the registration login from Settings, the check-mail button opens the Gmail app,
 * and the sign-in button goes through the activity's back handling.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.Settings;

public class ActivateAccountFragment extends Fragment {
	/**
	 * Bundle key under which mMessage is saved in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	protected static final String MESSAGE = "message";
	
	private TextView	mCheckEmailTextView;
	private String		mMessage;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A message restored from the bundle replaces any value that setMessage stored before the
		// view was created.
		if (savedInstanceState != null && savedInstanceState.containsKey(MESSAGE))
		{
			mMessage = savedInstanceState.getString(MESSAGE);
		}

		View fragmentView = inflater.inflate(R.layout.fragment_activate_account, container, false);

		Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);

		toolbar.setNavigationIcon(R.drawable.vector_ic_close);
		toolbar.setTitle(R.string.activate_account_mail_sent);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() { // Back
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("registration_login", Settings.getInstance().getRegistrationVid());
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		});

		mCheckEmailTextView = (TextView)fragmentView.findViewById(R.id.check_mail_textview);

		if (mMessage != null)
		{
			mCheckEmailTextView.setText(Html.fromHtml(mMessage));
		}

		try
		{
			// The button is hidden when Gmail has no launch intent, so its click handler normally
			// runs only if Gmail was installed when the view was built.
			if (getActivity().getPackageManager().getLaunchIntentForPackage("com.google.android.gm") == null)
			{
				fragmentView.findViewById(R.id.check_email_button).setVisibility(View.GONE);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		fragmentView.findViewById(R.id.check_email_button)
				.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						try
						{
							Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.google.android.gm");
							startActivity(intent);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});

		fragmentView.findViewById(R.id.signin_button)
				.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						getActivity().onBackPressed();
					}
				});

		return fragmentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		try
		{
			if (mMessage != null)
			{
				outState.putString(MESSAGE, mMessage);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mMessage != null)
		{
			// mCheckEmailTextView is assigned in onCreateView, which runs before onResume, so it
			// is non-null here.
			mCheckEmailTextView.setText(Html.fromHtml(mMessage));
		}
	}

	public void setMessage(String message)
	{
		mMessage = message;

		// A null message becomes an empty string. This keeps null out of Html.fromHtml and makes
		// the empty value count as set, so it is saved to the bundle.
		if (mMessage == null)
		{
			mMessage = "";
		}

		if (mCheckEmailTextView != null)
		{
			mCheckEmailTextView.setText(Html.fromHtml(mMessage));
		}
	}
}
