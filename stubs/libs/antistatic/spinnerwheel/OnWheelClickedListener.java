// Stand-in for antistatic.spinnerwheel.OnWheelClickedListener (the android-spinnerwheel library,
// not served by any registry): called when an item of the wheel is tapped, with its index.
package antistatic.spinnerwheel;

public interface OnWheelClickedListener {
    void onItemClicked(AbstractWheel wheel, int itemIndex);
}
