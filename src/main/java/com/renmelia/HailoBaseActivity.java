package com.renmelia;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;

/**
 * Root of the app's activities: an AppCompatActivity (support action bar and fragments) that can
 * also colour the status bar, which the paged tours and the migration pager blend per page.
 */
public class HailoBaseActivity extends AppCompatActivity {

    /**
     * Colours the status bar. Before Lollipop the bar cannot be coloured and this does nothing.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }
}
