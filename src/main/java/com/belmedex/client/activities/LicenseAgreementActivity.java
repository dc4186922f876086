/*
 * Shows the license agreement from the app assets in a web view and records the answer in Settings
 * under license_agreement_status as accepted or declined. The screen finishes after either answer,
 * and back also counts as a decline.
 */
package com.belmedex.client.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class LicenseAgreementActivity extends BaseActivity {

    private WebView mWebView;
    private View mDeclineView;
    private View mAcceptView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Phones are locked to portrait before super.onCreate runs; tablets keep any orientation.
        if(!VEnvironment.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license_agreement);

        mWebView = (WebView) findViewById(R.id.web_view);
        mDeclineView = findViewById(R.id.decline_view);
        mAcceptView = findViewById(R.id.accept_view);

        mDeclineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declined();
            }
        });

        mAcceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.getInstance().setString("license_agreement_status", "accepted");
                finish();
            }
        });

        // Tries license_agreement_ plus the language code first, for example
        // license_agreement_fr.html for French. For a language code containing "uz" it then tries
        // the uz file, and finally the default file. If none exists, the web view stays blank.
        String filename = "license_agreement_" + Locale.getDefault().getLanguage() + ".html";
        if (!isFileExists(filename)) {
            if (Locale.getDefault().getLanguage().contains("uz"))
                filename = "license_agreement_uz.html";
            if (!isFileExists(filename))
                filename = "license_agreement.html";
        }

        if(isFileExists(filename))
            mWebView.loadUrl("file:///android_asset/"+filename);
    }

    private void declined() {
        Settings.getInstance().setString("license_agreement_status", "declined");

        finish();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        declined();
    }

    @Override
    public String getBelmedexEntity() {
        return null;
    }

    /**
     * Looks only at the top level of the assets folder. An IOException is logged and treated as
     * not found.
     */
    private boolean isFileExists(String filename){
        boolean isExists = false;
        try{
            isExists = Arrays.asList( getResources().getAssets().list("") ).contains(filename);
        }catch (IOException e){
            e.printStackTrace();
        }
        return isExists;
    }
}
