/*
 * Gives every screen one layout shape and up navigation. setContentView(int) wraps a screen's
 * layout in a frame that holds a toolbar and keeps that toolbar. onCreate then makes the toolbar
 * the action bar, but only after the screen's setContentView() hook has run, and onPostCreate
 * reports the toolbar's colours through onToolbarSwatchReady. The up arrow shows only when
 * isParentReachable says so; pressing it reaches navigateUp, which opens the first existing class
 * among getParentClassNamesArray's names or, for a detail screen, just finishes. Screens shape all
 * this by overriding the protected hooks, whose defaults here keep the toolbar on, the arrow
 * hidden and the parent list empty.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * Base activity of the app's screens: it sets the screen's layout below a toolbar, shows the
 * title there and navigates up to the parent screen.
 */
public class AndromoActivity extends AppCompatActivity {

    /**
     * Set only by setContentView(int) with the toolbar enabled; otherwise it stays null, and
     * onCreate and onPostCreate then skip all toolbar work.
     */
    private Toolbar toolbar;

    /**
     * Tells whether an activity's parent screen can be reached by navigating up.
     */
    public static class ParentChecker {

        /**
         * @param context The activity asking.
         * @param navigationStyle How the parent is reached; the screens use "material", the
         *                        toolbar's up arrow.
         * @return Whether one of the activity's parent classes exists.
         */
        public boolean isReachable(Context context, String navigationStyle) {
            // Any other kind of context gives false; for an activity, the answer is whether
            // getParentClass finds a class.
            return context instanceof AndromoActivity
                    && ((AndromoActivity) context).getParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the toolbar checks below, because setting the layout is what fills
        // the toolbar field.
        setContentView();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // With the default isParentReachable, the up arrow stays hidden.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the toolbar from the layout is already in place.
        if (toolbar != null) {
            // The toolbar's background colour, and the colour of its titles and icons.
            int color = -1;
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; any other drawable, or none, leaves
            // -1.
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
            }
            int actionItemColors = -1;
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A zero result means toolbar_theme did not resolve, which leaves actionItemColors at
            // -1.
            if (toolbarTheme != 0) {
                actionItemColors = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
            onToolbarSwatchReady(color, actionItemColors);
        }
    }

    /**
     * Sets the screen's layout; with the toolbar enabled, the layout goes below the toolbar.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (isToolbarEnabled()) {
            // The wrapper layout supplies the toolbar and the andromo_content container, and the
            // screen's own layout is inflated straight into that container.
            super.setContentView(R.layout.andromo_toolbar_activity);
            getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.andromo_content), true);
            toolbar = (Toolbar) findViewById(R.id.andromo_toolbar);
        } else {
            // No toolbar field is set on this path, so the toolbar steps of onCreate and
            // onPostCreate do nothing.
            super.setContentView(layoutResID);
        }
    }

    /**
     * Sets this screen's layout through setContentView(int); called from onCreate.
     */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        // Once the toolbar is the support action bar, the activity title is what it shows.
        setTitle(resId);
    }

    /**
     * Finishes the menu the screen has inflated.
     *
     * @param showMenu Whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // This overload does not match the framework's onCreateOptionsMenu(Menu), so it runs only
        // when called directly; the framework's result is ignored and showMenu decides.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its up arrow.
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A detail screen goes back to the screen it came from; any other screen opens its parent.
     */
    private void navigateUp() {
        Class<?> parent = getParentClass();
        // A detail screen skips the intent and only finishes, which returns to the screen below it
        // in the back stack; a screen without a parent class does the same.
        if (!isDetailActivity() && parent != null) {
            Intent intent = new Intent(this, parent);
            // With CLEAR_TOP and SINGLE_TOP, a parent already in the task comes back with the
            // screens above it closed, and it receives this intent rather than a new instance
            // being made.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * @return The first class named by getParentClassNamesArray() that exists, or null.
     */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // The first name that loads wins: for names {"x.A", "x.B"}, where x.A does not
                    // exist, the result is class x.B.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Try the next name.
                }
            }
        }
        return null;
    }

    public String[] getParentClassNamesArray() {
        // An empty list makes getParentClass return null, so ParentChecker reports no parent.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return Whether the screen colours the window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // A null title becomes the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Loads ads that wait until the screen is shown; ads are left to the screens.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar's colours are known.
     *
     * @param color The toolbar's background colour, -1 for none.
     * @param actionItemColors The colour of the toolbar's titles and icons, -1 for none.
     */
    protected void onToolbarSwatchReady(int color, int actionItemColors) {
    }
}
