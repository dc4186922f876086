/*
 * A preference row with grant, request and decline buttons whose clicks are forwarded to an
 * OnAuthorizationListener. Button visibility follows the contact's self_auth and peer_auth.
 * setContact may come before or after the view is created, because updateButtons runs at both
 * points and skips views that do not exist yet.
 */
package com.belmedex.client.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.Const.AuthStatuses;
import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;

public class AuthorizationPreference extends Preference {

    public interface OnAuthorizationListener {
        void onRequest();
        void onGrant();
        void onDecline();
    }

    private VContactList.ContactItem mContact;
    private View mGrant;
    private OnAuthorizationListener mListener;
    private View mRequest;
    private View mDecline;

    public AuthorizationPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is not used; the row comes from the custom layout, inflated without
        // a parent.
        super.onCreateView(parent);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.preference_authorization, null);
        mGrant = root.findViewById(R.id.grant_button);
        mRequest = root.findViewById(R.id.request_button);
        mDecline = root.findViewById(R.id.decline_button);
        mGrant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored until a listener is set.
                if (mListener != null) {
                    mListener.onGrant();
                }
            }
        });
        mRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onRequest();
                }
            }
        });
        mDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onDecline();
                }
            }
        });
        // Applies a contact set before the view existed.
        updateButtons();
        return root;
    }

    public AuthorizationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthorizationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AuthorizationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setContact(VContactList.ContactItem item) {
        this.mContact = item;
        updateButtons();
    }

    public void setListener(OnAuthorizationListener listener) {
        this.mListener = listener;
    }

    /**
     * With no contact the buttons keep the visibility the layout gives them. Grant and decline
     * never show together.
     */
    void updateButtons() {
        if (mContact != null) {
            if (mGrant != null) {
                // grant is shown unless self_auth is 4
                mGrant.setVisibility(mContact.self_auth != AuthStatuses.AUTH_ACCEPT ? View.VISIBLE : View.GONE);
            }
            if (mDecline != null) {
                // decline is shown only when self_auth is 4
                mDecline.setVisibility(mContact.self_auth == AuthStatuses.AUTH_ACCEPT ? View.VISIBLE : View.GONE);
            }
            if (mRequest != null) {
                // request is shown unless peer_auth is 4
                mRequest.setVisibility(mContact.peer_auth == AuthStatuses.AUTH_ACCEPT ? View.GONE : View.VISIBLE);
            }
        }
    }
}
