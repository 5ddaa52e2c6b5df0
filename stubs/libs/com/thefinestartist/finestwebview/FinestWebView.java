// Stand-in for com.thefinestartist.finestwebview.FinestWebView (the FinestWebView library, not
// served by any registry): Builder(activity) ... show(url) opens the URL in a WebView screen,
// FinestWebViewActivity (declared in the manifest), with the colours, fonts and settings given.
// Colours are resource ids resolved here; fonts are file names under the app's assets/fonts/.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

public class FinestWebView {

    static final String EXTRA_URL = "finestwebview.url";
    static final String EXTRA_STATUS_BAR_COLOR = "finestwebview.statusBarColor";
    static final String EXTRA_ICON_DEFAULT_COLOR = "finestwebview.iconDefaultColor";
    static final String EXTRA_ICON_PRESSED_COLOR = "finestwebview.iconPressedColor";
    static final String EXTRA_SWIPE_REFRESH_COLOR = "finestwebview.swipeRefreshColor";
    static final String EXTRA_SHOW_PROGRESS_BAR = "finestwebview.showProgressBar";
    static final String EXTRA_PROGRESS_BAR_COLOR = "finestwebview.progressBarColor";
    static final String EXTRA_TITLE_FONT = "finestwebview.titleFont";
    static final String EXTRA_URL_FONT = "finestwebview.urlFont";
    static final String EXTRA_MENU_TEXT_FONT = "finestwebview.menuTextFont";
    static final String EXTRA_MEDIA_NEEDS_GESTURE = "finestwebview.mediaPlaybackRequiresUserGesture";

    public static class Builder {

        private final Activity mActivity;
        private final Intent mIntent;

        public Builder(Activity activity) {
            mActivity = activity;
            mIntent = new Intent(activity, FinestWebViewActivity.class);
        }

        private Builder color(String extra, int colorRes) {
            mIntent.putExtra(extra, ContextCompat.getColor(mActivity, colorRes));
            return this;
        }

        public Builder statusBarColorRes(int colorRes) {
            return color(EXTRA_STATUS_BAR_COLOR, colorRes);
        }

        public Builder iconDefaultColorRes(int colorRes) {
            return color(EXTRA_ICON_DEFAULT_COLOR, colorRes);
        }

        public Builder iconPressedColorRes(int colorRes) {
            return color(EXTRA_ICON_PRESSED_COLOR, colorRes);
        }

        public Builder swipeRefreshColorRes(int colorRes) {
            return color(EXTRA_SWIPE_REFRESH_COLOR, colorRes);
        }

        public Builder showProgressBar(boolean show) {
            mIntent.putExtra(EXTRA_SHOW_PROGRESS_BAR, show);
            return this;
        }

        public Builder progressBarColorRes(int colorRes) {
            return color(EXTRA_PROGRESS_BAR_COLOR, colorRes);
        }

        public Builder titleFont(String font) {
            mIntent.putExtra(EXTRA_TITLE_FONT, font);
            return this;
        }

        public Builder urlFont(String font) {
            mIntent.putExtra(EXTRA_URL_FONT, font);
            return this;
        }

        public Builder menuTextFont(String font) {
            mIntent.putExtra(EXTRA_MENU_TEXT_FONT, font);
            return this;
        }

        public Builder webViewMediaPlaybackRequiresUserGesture(boolean requires) {
            mIntent.putExtra(EXTRA_MEDIA_NEEDS_GESTURE, requires);
            return this;
        }

        public void show(String url) {
            mIntent.putExtra(EXTRA_URL, url);
            mActivity.startActivity(mIntent);
        }
    }
}
