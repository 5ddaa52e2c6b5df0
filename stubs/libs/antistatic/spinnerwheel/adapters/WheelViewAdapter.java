// Stand-in for antistatic.spinnerwheel.adapters.WheelViewAdapter (the android-spinnerwheel
// library, not served by any registry): what a wheel shows: the number of items and each item's
// view (convertView is a view given back for reuse, or null).
package antistatic.spinnerwheel.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);
}
