/*
 * Shows the bundled Terms.html asset in a WebView under a toolbar whose back button behaves like
 * the system back key. The fromSignup extra, read once in onCreate, decides whether the agree
 * button appears. Pressing it stores ApplicationProperties.TERMS_VERSION under termsVersion, sets
 * RESULT_OK and leaves through moveBack. Both the agree and the back paths end in moveBack, which
 * plays the click and slides the screen out.
 */
package in.ellaria.activitys;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.utils.Utils;

/**
 * The terms of use. Opened from Settings to read them (fromSignup false), or during sign-up
 * (fromSignup true), where "I agree" stores the accepted terms version and returns RESULT_OK.
 */
public class TermsActivity extends BaseActivity {

    private Toolbar mToolbar;
    private boolean fromSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        setContentView(R.layout.activity_terms);

        fromSignup = getIntent().getBooleanExtra("fromSignup", false);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Action bar setup failures, such as a null support action bar or a missing class, are
        // logged, and the screen still opens without that setup.
        try {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            mToolbar.setContentInsetsAbsolute(0, 0);
        } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        WebView webView = (WebView) findViewById(R.id.terms_webview);
        webView.loadUrl("file:///android_asset/html/Terms.html");

        Button btnAgree = (Button) findViewById(R.id.btn_terms_agree);
        if (fromSignup) {
            btnAgree.setVisibility(View.VISIBLE);
            btnAgree.setTypeface(ApplicationProperties.fontRobotoMedium);
            btnAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.saveStringToSettings(TermsActivity.this, "termsVersion", ApplicationProperties.TERMS_VERSION);
                    setResult(RESULT_OK);
                    moveBack();
                }
            });
        } else {
            btnAgree.setVisibility(View.GONE);
        }
    }

    /**
     * overridePendingTransition is called after finish, so the slide-out animation applies to this
     * screen's exit.
     */
    private void moveBack() {
        Utils.playClick(this);
        finish();
        overridePendingTransition(R.anim.slide_in_left_exit, R.anim.slide_in_right_exit);
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling, then moveBack for the click sound and exit animation; no
        // result is set on this path, so a sign-up caller receives RESULT_CANCELED.
        super.onBackPressed();
        moveBack();
    }
}
