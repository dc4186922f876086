/*
 * Shows the application name and version under a toolbar whose back arrow acts like the back key.
 * The version text is built once, in onCreate, from the installed package's version name and the
 * build number held by the VOptions object in VDataStore. A build number stored after that appears
 * only when the screen is created again.
 */
package com.belmedex.client.activities;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOptions;
import com.belmedex.client.utils.Utils;

/**
 * About screen opened from the settings list: the application name and version, with the core
 * build number from VOptions when the core has sent it.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name);
            toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Both views are null-checked, so a layout without the version view still opens and shows
        // only the toolbar.
        TextView versionView = (TextView) findViewById(R.id.version_view);
        if (versionView != null) {
            versionView.setText(getVersionText());
        }

        if (shouldBeFloatingWindow())
            setupFloatingWindow();
    }

    /**
     * "<app name> <versionName>", followed by "(<build number>)" once VOptions holds one.
     */
    private String getVersionText() {
        StringBuilder text = new StringBuilder(getString(R.string.app_name));
        // A failed package lookup is printed and skipped, leaving just the name; with version name
        // "2.1" and build number "340" the text is "<name> 2.1 (340)".
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null)
                text.append(' ').append(info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no data store, or no VOptions object in it, the build number is left out.
        VOptions options = VDataStore.getInstance() != null ? VDataStore.getInstance().obtainObject(VOptions.class) : null;
        if (options != null && Utils.checkString(options.build_number)) {
            text.append(" (").append(options.build_number).append(')');
        }
        return text.toString();
    }

    @Override
    public String getBelmedexEntity() {
        return AboutActivity.class.getSimpleName();
    }
}
