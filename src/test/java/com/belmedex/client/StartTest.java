package com.belmedex.client;

import android.app.Activity;

import org.junit.Test;

public class StartTest extends AppRun {

    @Test
    public void launchShowsFirstScreen() {
        Activity a = launch();
        System.out.println("TOP: " + a);
    }
}
