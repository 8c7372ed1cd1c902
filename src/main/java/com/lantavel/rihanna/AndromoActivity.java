/*
 * Base activity for the playlist screens. onCreate runs the setContentView() hook, then reads the
 * support action bar and sets its Up arrow. onPostCreate then calls the onDelayedAdLoad hook.
 * Selecting Home walks the parent class names in order and opens the first one that loads. Most
 * other methods are hooks for subclasses to override, and several of them return fixed defaults
 * here.
 */
package com.lantavel.rihanna;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the playlist screens. The window action bar is the toolbar; Up goes to the
 * first parent class (from getParentClassNamesArray()) that can be loaded.
 */
public class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is set before the action bar is read below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            // Up is shown only when isParentReachable returns true; the base returns false, so a
            // subclass must override it to get the arrow.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onDelayedAdLoad();
    }

    /** Screens set their layout here; called from onCreate. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean b) {
        // The inflater and flag are ignored, and the result is the platform default for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String name : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(name));
                    // With CLEAR_TOP, a parent already in the task is brought back and the screens
                    // above it are closed, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // finish closes this screen even when the parent was not already in the task.
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // try the next parent
                }
            }
        }
        // Other items, and Home when no parent name loads, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a parent screen of the app ("activity 000") exists. */
    public static class ParentHelper {

        public boolean isReachable(Context context, String style) {
            // Returns true as soon as any listed class loads, so an empty array or one with no
            // loadable name gives false.
            for (String name : context.getResources().getStringArray(R.array.activity_000_classes)) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return false;
        }
    }
}
