/*
 * Hosts a WhatsNewFragment as the whole screen and acts as its delegate. When an item is tapped,
 * it marks that item seen in BadgeManager and opens WebActivity on the item's URL. Entry and exit
 * use paired slide and fade animations.
 */
package com.mivefen.juliet.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.manager.WhatsNewManager;
import com.mivefen.juliet.fragment.WhatsNewFragment;

public class WhatsNewActivity extends BaseActivity implements WhatsNewFragment.Delegate
{

    ///////////////////////////////////////////////////////////////////////////
    // Overridden Activity Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.right_in, R.anim.fade_down);

        WhatsNewFragment fragment;

        // A restored activity already has its fragment re-added by the framework, so it is looked
        // up by container id. Adding a new one here would stack a duplicate.
        if (savedInstanceState == null)
        {
            fragment = new WhatsNewFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        else
        {
            fragment = (WhatsNewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        // Runs on every creation because a restored fragment is a new object that holds no
        // reference to this new activity.
        fragment.setDelegate(this);
        getSupportActionBar().setTitle(R.string.whats_new);
    }

    @Override
    public void finish()
    {
        customFinish();
        // Called after customFinish so the exit animation replaces the default one, reversing the
        // right_in and fade_down entry.
        overridePendingTransition(R.anim.fade_up, R.anim.right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        // Only the home (up) button is handled. Any other item returns false and is not consumed.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            result = true;
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // WhatsNewFragment.Delegate Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void whatsNewItemClicked(WhatsNewManager.WhatsNewItem item)
    {
        // 5 is the badge category for "what's new" items
        BadgeManager.getInstance(this).setItemSeen(5, item.id, true);

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("intent.extra.URL", item.url);
        // Falls back to the subtitle when there is no title. For example, a null title with
        // subtitle "Tips" gives the page title "Tips".
        intent.putExtra("intent.extra.TITLE", item.title != null ? item.title : item.subtitle);
        customStartActivity(intent);
    }
}
