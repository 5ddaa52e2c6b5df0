/*
 * Shows the bundled privacy policy HTML from the app's assets in a WebView under a toolbar with a
 * custom back button. The screen slides in from the right on open. Going back plays a click,
 * finishes the activity and slides out with the exit animations.
 */
package in.ellaria.activitys;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import in.ellaria.R;
import in.ellaria.utils.Utils;

public class PrivacyActivity extends BaseActivity {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        setContentView(R.layout.activity_privacy);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_privacy);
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

        WebView webView = (WebView) findViewById(R.id.privacy_webview);
        webView.loadUrl("file:///android_asset/html/PrivacyPolicy.html");
    }

    private void moveBack() {
        // Plays a click, then finishes and applies the slide-out animations.
        Utils.playClick(this);
        finish();
        overridePendingTransition(R.anim.slide_in_left_exit, R.anim.slide_in_right_exit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        moveBack();
    }
}
