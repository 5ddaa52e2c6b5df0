/*
 * onCreate sets up the toolbar and a three-tab pager; each page change hides the keyboard.
 * showError and hideKeyboard are public so the fragments can call them. The slide-in on entry is
 * paired with a slide-out in onBackPressed, which the toolbar back button also uses.
 */
package in.ellaria.sms.suggest;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.adapters.TabsPagerAdapter;

/**
 * The SMS suggestions screen: hot and new suggestions from other users, and a tab to suggest a
 * message of one's own. The fragments and their requests call back into this activity.
 */
public class SmsSuggestionActivity extends BaseActivity {

    private CoordinatorLayout coordinatorLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry animation: this screen slides in from the right while the previous one stays
        // still.
        overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);
        setContentView(R.layout.activity_sms_suggestion);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar may return null, so the action bar calls sit in a try; a failure
        // only loses the title and inset setup.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setContentInsetsAbsolute(0, 0);
        } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
        // Goes through onBackPressed so this button plays the same exit animation as the system
        // back key.
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_title)).setTypeface(ApplicationProperties.fontRobotoMedium);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabsPagerAdapter tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        // The tab order is the order added: hot 0, new 1, suggest 2.
        tabsPagerAdapter.addFragment(new HotSuggestSmsFragment(), getString(R.string.screens_suggest_tab_hot));
        tabsPagerAdapter.addFragment(new NewSuggestSmsFragment(), getString(R.string.screens_suggest_tab_new));
        tabsPagerAdapter.addFragment(new SuggestSmsFragment(), getString(R.string.screens_suggest_tab_suggest));
        viewPager.setAdapter(tabsPagerAdapter);
        // With three pages, a limit of 2 keeps all three fragments alive, so text typed in the
        // suggest tab survives a switch to hot and back.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Fires on every tab change, so leaving the suggest tab with its field focused
                // closes the keyboard.
                hideKeyboard();
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Needs onCreate to have run, since the Snackbar is anchored to coordinatorLayout.
     */
    public void showError(String error) {
        Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG).show();
    }

    public void hideKeyboard() {
        // With no focused view there is no window token to use, so nothing is hidden.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed finishes the activity, so the exit runs the reverse of the
        // entry animation.
        overridePendingTransition(R.anim.slide_in_left_exit, R.anim.slide_in_right_exit);
    }
}
