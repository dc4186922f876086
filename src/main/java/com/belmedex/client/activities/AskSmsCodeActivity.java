/*
 * Hosts AskSmsCodeFragment and tells the core to hide its SMS code dialog once the user leaves
 * this screen. The toolbar arrow, the home item and the back key all set mCloseFlag, which
 * onDestroy reads; a destroy without it, as on recreation, sends nothing to the core.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.fragments.AskSmsCodeFragment;

/**
 * SMS code prompt of the core entity "vasksmscodedialog"; AskSmsCodeFragment holds the request and
 * check steps.
 */
public class AskSmsCodeActivity extends BaseActivity {

    private static final String ASK_SMS_CODE_FRAGMENT_TAG = "ask_sms_code_fragment";

    /**
     * Set only by a user close; it stays false on recreation or other destruction, so the core's
     * dialog is left open then.
     */
    private boolean mCloseFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_sms_code);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The arrow reuses onBackPressed, so it also sets mCloseFlag.
            toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, AskSmsCodeFragment.newInstance(), ASK_SMS_CODE_FRAGMENT_TAG)
                    .commit();
        }

        if (shouldBeFloatingWindow()) {
            setupFloatingWindow();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // ciHide goes out only after a user close, so the core drops the dialog just when the user
        // dismissed it.
        if (mCloseFlag) {
            Command.VAskSmsCodeDialogCommand command = new Command.VAskSmsCodeDialogCommand(Command.CommandId.ciHide);
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Set before finish() so onDestroy sees it.
                mCloseFlag = true;
                finish();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // onDestroy runs after this returns, so setting the flag after super still takes effect.
        mCloseFlag = true;
    }

    @Override
    public String getBelmedexEntity() {
        return "vasksmscodedialog";
    }
}
