package com.valleza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout under the toolbar, gives the toolbar its
 * title and up button, hands the toolbar's colours to the screen and asks it for a delayed ad.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    /**
     * True when the screen has a parent screen to go up to.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens that may be this screen's parent, the first declared one wins.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the toolbar is set up, with the toolbar's background colour and its text colour;
     * -1 stands for a colour the screen takes from its theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    /**
     * Called on the main thread after the screen is first shown, so that ads load after content.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * The screens' options menus end here once they have added their own items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean consumed)
    {
        return super.onCreateOptionsMenu(menu) || consumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null)
            {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the screen's parent among its parent class names: the first that this app declares.
     */
    public static class ParentChecker
    {
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return findParent(activity) != null;
        }

        static Class<?> findParent(AndromoActivity activity)
        {
            for (String className : activity.getParentClassNamesArray())
            {
                try
                {
                    Class<?> parent = Class.forName(className);
                    if (Activity.class.isAssignableFrom(parent))
                    {
                        activity.getPackageManager().getActivityInfo(new android.content.ComponentName(activity, parent), 0);
                        return parent;
                    }
                }
                catch (ClassNotFoundException | PackageManager.NameNotFoundException e)
                {
                    // Not a screen of this app; try the next name.
                }
            }
            return null;
        }
    }
}
