// Stand-in for com.flask.colorpicker.OnColorSelectedListener (the ColorPicker library, not served by
// any registry): called with the colour the user has just picked on a ColorPickerView.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
