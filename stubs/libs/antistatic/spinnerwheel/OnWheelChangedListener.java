// Stand-in for antistatic.spinnerwheel.OnWheelChangedListener (the android-spinnerwheel library,
// not served by any registry): called when the wheel's current item changes.
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
