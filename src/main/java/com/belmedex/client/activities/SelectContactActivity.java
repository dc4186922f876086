/*
 * An empty AppCompatActivity whose constructor only calls super.
 */
package com.belmedex.client.activities;

import android.support.v7.app.AppCompatActivity;

public class SelectContactActivity extends AppCompatActivity {

    public SelectContactActivity() {
        super();
    }
}
