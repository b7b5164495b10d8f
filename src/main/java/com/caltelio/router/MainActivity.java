/*
 * Launcher activity that keeps its latest instance in a static field so native code can reach it.
 * The field is filled in onCreate, after the superclass has set up the React root view.
 */
package com.caltelio.router;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

/**
 * The launcher activity that hosts the React root view. Native modules reach the running activity
 * through getMainActivity().
 */
public class MainActivity extends ReactActivity {
    /**
     * Stays null until the first onCreate runs. After the activity is recreated, it points to the
     * most recent one.
     */
    private static MainActivity mainActivity;

    @Override
    protected String getMainComponentName() {
        // Name the JS bundle registers its root component under.
        return "router";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }
}
