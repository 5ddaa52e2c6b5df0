/*
 * Callback contract with one method that receives a boolean open state.
 */
package in.ellaria.activitys.camera.keyboardvisibilityevent;

public  interface KeyboardVisibilityEventListener {
    void onVisibilityChanged(boolean isOpen);
}
