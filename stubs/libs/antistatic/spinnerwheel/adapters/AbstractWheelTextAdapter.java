// Stand-in for antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter (the android-spinnerwheel
// library, not served by any registry): a wheel adapter whose item views are inflated from a layout
// (itemResource, attached to the parent's layout params but not to the parent) and show
// getItemText in the TextView with id itemTextResource. With NO_RESOURCE as itemResource the item
// is a plain TextView; with NO_RESOURCE as itemTextResource the item view itself gets the text if
// it is a TextView, else no text is set.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    protected static final int NO_RESOURCE = 0;

    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            if (itemResourceId == NO_RESOURCE) {
                view = new TextView(context);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                view = inflater.inflate(itemResourceId, parent, false);
            }
        }
        TextView textView = null;
        if (itemTextResourceId != NO_RESOURCE)
            textView = (TextView) view.findViewById(itemTextResourceId);
        else if (view instanceof TextView)
            textView = (TextView) view;
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text == null ? "" : text);
        }
        return view;
    }
}
