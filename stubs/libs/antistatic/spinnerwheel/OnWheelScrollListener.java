// Stand-in for antistatic.spinnerwheel.OnWheelScrollListener (the android-spinnerwheel library,
// not served by any registry): called when the user starts scrolling the wheel and when the
// scroll has settled on an item.
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
