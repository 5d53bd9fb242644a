/*
 * Shared base for the app's screens. On creation it applies the stored language override through
 * AppState. On Lollipop and later it tints the status bar while an action mode is active and
 * restores primaryDark when the mode ends. After a configuration change it resizes and restyles
 * the toolbar with id actionbarToolbar.
 */
package com.meltelix.torrnado.ui;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.AppState;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String locale = AppState.getInstance().getLanguageOverride();
        // Runs inside super.onCreate, before a subclass such as the add screen inflates its
        // layout, so that layout uses this locale.
        AppState.getInstance().setLocale(locale);
    }

    @Override
    public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // setStatusBarColor exists only from Lollipop on, so older versions keep their default bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionModeStatusBar));
        }
    }

    @Override
    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primaryDark));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Toolbar toolbar = findViewById(R.id.actionbarToolbar);
        if (toolbar != null) {
            TypedArray tArr = obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            // Reads the theme's current actionBarSize, which can change with the configuration; 0
            // is the fallback if the attribute is missing.
            int size = tArr.getLayoutDimension(0, 0);
            tArr.recycle();
            // New FrameLayout params set the toolbar to full width and the freshly read height.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, size);
            toolbar.setLayoutParams(layoutParams);
            toolbar.setMinimumHeight(size);
            toolbar.setTitleTextAppearance(this, R.style.MyActionBarTitleText);
            toolbar.setSubtitleTextAppearance(this, R.style.MyActionBarSubTitleText);
        }
    }
}
