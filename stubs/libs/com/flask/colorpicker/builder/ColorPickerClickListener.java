// Stand-in for com.flask.colorpicker.builder.ColorPickerClickListener (the ColorPicker library, not
// served by any registry): the positive button's listener of a colour picker dialog, given the
// picked colour and all the colours chosen in the dialog (here: the picked one).
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
