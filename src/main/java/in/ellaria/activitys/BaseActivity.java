/*
 * Base activity for the app's screens. On creation it records screen pixel size and a density
 * label, and it stores the open activity's name in settings. Static flags shared by all subclasses
 * follow background and foreground transitions: onStop marks the app as backgrounded when the
 * window had no focus, and the next onStart clears that and sets isAppStarted. A back press keeps
 * the focus loss it causes from counting. Resume and pause are reported to the Facebook app events
 * logger, and openUrl shows links in an in-app browser through a redirect page.
 */
package in.ellaria.activitys;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.facebook.appevents.AppEventsLogger;
import com.thefinestartist.finestwebview.FinestWebView;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BaseActivity extends AppCompatActivity {

    protected final static String TAG = BaseActivity.class.getName();

    
    /**
     * Filled from the default display in onCreate and null before that.
     */
    public DisplayMetrics displayMetrics;
    private int screenWidthPx = 0;
    private int screenHeightPx = 0;


    public final static String SCREEN_SIZE_NAME_SMALL = "SMALL";
    public final static String SCREEN_SIZE_NAME_NORMAL = "NORMAL";
    public final static String SCREEN_SIZE_NAME_LARGE = "LARGE";
    public final static String SCREEN_SIZE_NAME_XLARGE = "XLARGE";
    public final static String SCREEN_SIZE_NAME_OTHER = "OTHER";

    public static final String DPI_XXXHDPI = "XXXHDPI";
    public static final String DPI_XXHDPI = "XXHDPI";
    public static final String DPI_420 = "420";
    public static final String DPI_XHDPI = "XHDPI";
    public static final String DPI_HDPI = "HDPI";
    public static final String DPI_MDPI = "MDPI";
    public static final String DPI_LDPI = "LDPI";
    public static final String DPI_OTHER = "OTHER";

    /**
     * These flags are static, so one set spans every activity in the process: one activity's
     * onStop can set isAppWentToBg and the next activity's onStart reads it. This class never
     * clears isAppStarted.
     */
    public static boolean isAppStarted = false;
    public static boolean isAppWentToBg = false;

    public static boolean isWindowFocused = false;
    public static boolean isBackPressed = false;

    /**
     * Null until onCreate runs the density switch.
     */
    String dpiName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.Log(TAG, "oncreate ");
        Utils.Log("currentOpenActivity", getLocalClassName());
        // Runs for every subclass, so the saved name is always the most recently created activity.
        Utils.saveStringToSettings(this, "currentOpenActivity", getLocalClassName());

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        setScreenWidthPx(displayMetrics.widthPixels);
        setScreenHeightPx(displayMetrics.heightPixels);

        Utils.Log("screensize", "w: " + displayMetrics.widthPixels + " h: " + displayMetrics.heightPixels);

        // Maps the density to a label. For example, 480 gives XXHDPI, and any value not listed,
        // such as 560, gives OTHER; getSizeName is called here only for logging.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                dpiName = DPI_LDPI;
                Utils.Log("densityDpi", "LDPI size Name " + getSizeName());
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dpiName = DPI_MDPI;
                Utils.Log("densityDpi", "MDPI size Name " + getSizeName());
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Utils.Log("densityDpi", "HDPI size Name " + getSizeName());
                dpiName = DPI_HDPI;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Utils.Log("densityDpi", "XHDPI size Name " + getSizeName());
                dpiName = DPI_XHDPI;
                break;
            case DisplayMetrics.DENSITY_420:
                dpiName = DPI_420;
                Utils.Log("densityDpi", "420 size Name " + getSizeName());
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Utils.Log("densityDpi", "XXHDPI size Name " + getSizeName());
                dpiName = DPI_XXHDPI;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                Utils.Log("densityDpi", "XXXHDPI size Name " + getSizeName());
                dpiName = DPI_XXXHDPI;
                break;
            default:
                Utils.Log("densityDpi", "OTHER size Name " + getSizeName());
                dpiName = DPI_OTHER;
                break;
        }
    }



    public String getDpiName() {
        return dpiName;
    }

    public String getSizeName() {

        Context context = EllariaApplication.getAppContext();
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // The mask keeps only the size bits. A layout of 0x22 (size normal plus the long flag)
        // becomes 0x02, which gives NORMAL, and an undefined size (0) gives OTHER.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        String sizeName = "";
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeName = SCREEN_SIZE_NAME_SMALL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeName = SCREEN_SIZE_NAME_NORMAL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeName = SCREEN_SIZE_NAME_LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeName = SCREEN_SIZE_NAME_XLARGE;
                break;
            default:
                sizeName = SCREEN_SIZE_NAME_OTHER;
                break;
        }
        return sizeName;
    }

    @Override
    protected void onStart() {
        Utils.Log(TAG, "onStart isAppWentToBg " + isAppWentToBg);
        // The foreground check runs before super.onStart, using the flag the previous activity's
        // onStop left.
        applicationWillEnterForeground();
        super.onStart();
    }

    @Override
    public void onBackPressed() {

        // Back presses in EllariaActivity do not set the flag.
        if (!(this instanceof EllariaActivity)) {
            isBackPressed = true;
        }

        // A failure in the superclass back handling is logged instead of crashing the activity.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        isWindowFocused = hasFocus;

        // A focus loss caused by a back press still counts as focused, so the onStop that follows
        // does not mark the app as backgrounded. Pressing Home instead leaves isWindowFocused
        // false, so onStop sets isAppWentToBg and the next onStart sets isAppStarted.
        if (isBackPressed && !hasFocus) {

            isBackPressed = false;
            isWindowFocused = true;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activateApp in onResume, so each visible activity is reported while it is in
        // the foreground.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Utils.Log(TAG, "onStop ");
        applicationDidEnterBackground();
    }

    /**
     * Marks the app as backgrounded only when the window had no focus at the last focus change.
     */
    public void applicationDidEnterBackground() {

        if (!isWindowFocused) {
            isAppWentToBg = true;
        }
    }

    private void applicationWillEnterForeground() {
        if (isAppWentToBg) {
            isAppWentToBg = false;
            isAppStarted = true;
        }
    }


    public int getScreenHeightPx() {
        return screenHeightPx;
    }

    public void setScreenHeightPx(final int screenHeight) {
        this.screenHeightPx = screenHeight;
    }

    public int getScreenWidthPx() {
        return screenWidthPx;
    }

    public void setScreenWidthPx(final int screenWidth) {
        this.screenWidthPx = screenWidth;
    }

    /**
     * Subtracts the system status bar height, when that resource exists, and the theme's action
     * bar size, when it resolves. For example, 1920 − 72 − 168 = 1680; if neither is found, the
     * height is returned unchanged.
     */
    public int getNetoScreenHeight(final int height) {
        int result = 0;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        TypedValue tvalue = new TypedValue();

        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tvalue, true)) {
            int mActionbarHeight = TypedValue.complexToDimensionPixelSize(
                    tvalue.data, getResources().getDisplayMetrics());
            result += mActionbarHeight;
        }

        return height - result;
    }


    /**
     * The values are the display rotation steps 0 to 3. Any value other than 0, 1 or 2 returns
     * "reverse landscape".
     */
    public String getRotation(Context context) {
        final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        switch (rotation) {
            case 0:
                return "portrait";
            case 1:
                return "landscape";
            case 2:
                return "reverse portrait";
            default:
                return "reverse landscape";
        }
    }


    public void openUrl(String url) {

        String newUrl = "";
        try {

            String encodedUrl = URLEncoder.encode(url, "utf-8");
            newUrl = "http://web.example/redirect/?url=" + encodedUrl;
        } catch (UnsupportedEncodingException e) {
            newUrl = url;
        }

        new FinestWebView.Builder(this)
                .statusBarColorRes(R.color.accent)
                .iconDefaultColorRes(android.R.color.black)
                .iconPressedColorRes(R.color.accent)
                .swipeRefreshColorRes(R.color.accent)
                .showProgressBar(true)
                .progressBarColorRes(R.color.accent)
                .titleFont("Roboto_Light.ttf")
                .urlFont("Roboto_Light.ttf")
                .menuTextFont("Roboto_Light.ttf")
                .webViewMediaPlaybackRequiresUserGesture(true)
                .show(newUrl);
    }
}
