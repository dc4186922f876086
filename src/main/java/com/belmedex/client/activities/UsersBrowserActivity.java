/*
 * Hosts two stacked views, a users list and an OU picker, and keeps exactly one of them visible by
 * toggling them from their listener callbacks. Data comes from the VUsersBrowser object held in
 * VDataStore. Its listener is attached in onStart and detached in onStop, and it forwards users,
 * resets, loaded OUs and errors to the views. A fresh start sends a CiExpandOU command with an
 * empty OU. Which view is visible is stored in the VUsersBrowser object rather than the Bundle,
 * and read back from it on restore.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.view.View;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VUsersBrowser;
import com.belmedex.client.views.usersbrowser.UsersBrowserOUView;
import com.belmedex.client.views.usersbrowser.UsersBrowserUsersView;

import java.util.ArrayList;

public class UsersBrowserActivity extends BaseActivity {

    private UsersBrowserUsersView mUsersView;
    private UsersBrowserOUView mOUView;
    /**
     * Set only when back from the users list closes the activity; onDestroy reads it to decide
     * whether to send ciClose.
     */
    private boolean mCloseFlag;

    /**
     * Routes model events to the views; errors go to both views so whichever one is showing can
     * display them.
     */
    private VUsersBrowser.Listener mListener = new VUsersBrowser.Listener() {
        @Override
        public void appendUsers(ArrayList<VUsersBrowser.User> users) {
            mUsersView.appendUsers(users);
        }

        @Override
        public void reset() {
            mUsersView.reset();
            mOUView.reset();
        }

        @Override
        public void doLoadOU(String ou_path, ArrayList<VUsersBrowser.OU> ous) {
            mOUView.doLoadOU(ou_path, ous);
        }

        @Override
        public void doShowError(String message) {
            mUsersView.doShowError(message);
            mOUView.doShowError(message);
        }
    };

    /**
     * Both callbacks from the OU picker return to the users list, and selecting an OU also passes
     * it to the users view.
     */
    private UsersBrowserOUView.Listener mOUViewListener = new UsersBrowserOUView.Listener() {
        @Override
        public void onBackPressed() {
            mOUView.setVisibility(View.GONE);
            mUsersView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onOUSelected(VUsersBrowser.OU ou) {
            mUsersView.setVisibility(View.VISIBLE);
            mOUView.setVisibility(View.GONE);
            mUsersView.setOU(ou);
        }
    };

    private UsersBrowserUsersView.Listener mUsersViewListener = new UsersBrowserUsersView.Listener() {
        @Override
        public void onBackPressed() {
           UsersBrowserActivity.this.onBackPressed();
        }

        @Override
        public void showOU() {
            mUsersView.hideInputMethod();
            // The view swap runs 300 ms after the users view asks the input method to hide, posted
            // on that view's queue rather than done at once.
            mUsersView.postDelayed(new Runnable() {
                                                          
                    @Override
                    public void run() {
                         mOUView.setVisibility(View.VISIBLE);
                         mUsersView.setVisibility(View.GONE);
                    }
                }, 300);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usersbrowser);
        mUsersView = (UsersBrowserUsersView) findViewById(R.id.users_view);
        mOUView = (UsersBrowserOUView) findViewById(R.id.ou_view);
        
        mUsersView.setVisibility(View.VISIBLE);
        mOUView.setVisibility(View.GONE);
        
        mUsersView.setListener(mUsersViewListener);
        mOUView.setListener(mOUViewListener);
        // Only a first creation asks for the root OU; after recreation the model already in
        // VDataStore is reused, and visibility comes from onRestoreInstanceState.
        if (savedInstanceState == null) {
            Command.VUsersBrowserCommand command = new Command.VUsersBrowserCommand(Command.CommandId.CiExpandOU);
            command.ou = "";
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Visibility is written into the shared model object, not outState, so with no model
        // object nothing is saved and the restore step below is skipped as well.
        if (VDataStore.getInstance().obtainObject(VUsersBrowser.class) != null) {
            VDataStore.getInstance().obtainObject(VUsersBrowser.class).is_ou_visible = mOUView.getVisibility() == View.VISIBLE;
            mUsersView.saveState();
            mOUView.saveState();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if (VDataStore.getInstance().obtainObject(VUsersBrowser.class) != null) {
            boolean is_ou_visible = VDataStore.getInstance().obtainObject(VUsersBrowser.class).is_ou_visible;
            mUsersView.setVisibility(is_ou_visible ? View.GONE : View.VISIBLE);
            mOUView.setVisibility(is_ou_visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back while the OU picker is showing is handed to the picker. Only back from the users
        // list closes the activity and marks it for ciClose.
        if (mOUView.getVisibility() == View.VISIBLE) {
            mOUView.onBackPressed(true);
        } else {
            super.onBackPressed();
            mCloseFlag = true;
        }
    }

    private boolean checkObject() {
        VUsersBrowser object = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
        return (object != null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a model object nothing can be shown, so the activity finishes; onResume, onPause
        // and onStop repeat the same check.
        if (!checkObject()) {
            finish();
            return;
        }
        VUsersBrowser object = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
        object.setListener(mListener);
        mUsersView.bind();
        mOUView.bind();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!checkObject()) {
            finish();
            return;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (!checkObject()) {
            finish();
            return;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (!checkObject()) {
            finish();
            return;
        }
        VUsersBrowser object = VDataStore.getInstance().obtainObject(VUsersBrowser.class);
        // Pairs with setListener in onStart, so the model has no listener while the activity is
        // stopped.
        object.removeListener(mListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ciClose goes out only after a back exit. finish() from a missing model, or destruction
        // for recreation, sends nothing.
        if (mCloseFlag) {
            CommandDispatcher.getInstance().sendCommand(new Command.VUsersBrowserCommand(Command.CommandId.ciClose));
        }
    }

    @Override
    public String getBelmedexEntity() {
        return "vusersbrowser";
    }
}
