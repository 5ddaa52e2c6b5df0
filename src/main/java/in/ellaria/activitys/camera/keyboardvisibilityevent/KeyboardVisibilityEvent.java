/*
 * Watches every layout pass of an activity's root view and compares its height with the window's
 * visible frame. It tells the listener the keyboard is open or closed only when that state flips.
 * A global-layout listener and an application-wide lifecycle callback are registered together.
 * When the activity is destroyed, the callback removes the layout listener and then unregisters
 * itself. Each call adds its own pair, so two calls for one activity report to two listeners.
 */
package in.ellaria.activitys.camera.keyboardvisibilityevent;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a listener when the soft keyboard of an activity opens or closes. The keyboard counts as
 * open while it covers more than KEYBOARD_MIN_RATIO of the activity's root view. The listener is
 * dropped when the activity is destroyed.
 */
public class KeyboardVisibilityEvent {

    private static final double KEYBOARD_MIN_RATIO = 0.15;

    public static void setEventListener(final Activity activity, final KeyboardVisibilityEventListener listener) {
        final View activityRoot = activity.findViewById(android.R.id.content).getRootView();

        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            // The Rect is reused across layout passes; wasOpened starts false, so nothing is
            // reported until the keyboard first opens.
            private final Rect r = new Rect();
            private boolean wasOpened = false;

            @Override
            public void onGlobalLayout() {
                activityRoot.getWindowVisibleDisplayFrame(r);
                int screenHeight = activityRoot.getHeight();
                int heightDiff = screenHeight - r.height();
                // Example: a root 1920 pixels tall and a visible frame 1100 tall differ by 820,
                // which is above 0.15 × 1920 = 288, so the keyboard counts as open; a zero height
                // before layout always counts as closed.
                boolean isOpen = screenHeight > 0 && heightDiff > screenHeight * KEYBOARD_MIN_RATIO;
                if (isOpen == wasOpened) {
                    return;
                }
                wasOpened = isOpen;
                listener.onVisibilityChanged(isOpen);
            }
        };
        activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // The callbacks fire for every activity in the application; only the destruction
                // of the watched one removes anything.
                if (destroyed == activity) {
                    // removeOnGlobalLayoutListener exists only from API 16.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        activityRoot.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                    } else {
                        activityRoot.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    }
                    // Unregistering from inside the callback stops it from being called for
                    // activities destroyed later.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}
