/*
 * Supplies the bubble-style wheel picker for NewCameraActivity. Each item uses the
 * item_bubble_picker layout and shows the icon for the BubbleType at that index in
 * bubblesList.bubbles. getItemsCount reads the same list, so the picker's length and order follow
 * whatever was added through BubblesList.addFilter. Every item is forced to a square 20% of the
 * screen width.
 */
package in.ellaria.activitys.camera;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import in.ellaria.R;
import in.ellaria.utils.ViewUtils;

public class BubblePickerAdapter extends AbstractWheelTextAdapter {

    private NewCameraActivity activity;
    public BubblesList bubblesList;

    protected BubblePickerAdapter(NewCameraActivity context, BubblesList bubblesList) {
        // NO_RESOURCE is passed as the text view id and getItemText returns empty, so items carry
        // only the icon.
        super(context, R.layout.item_bubble_picker, NO_RESOURCE);
        this.activity = context;
        this.bubblesList = bubblesList;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // The base class inflates a new view or reuses cachedView. Size and icon are set again on
        // every call because a reused view may still show another index's icon.
        View view = super.getItem(index, cachedView, parent);
        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl);
        // Width is copied from height to keep the item square, for example 216 px on a 1080 px
        // wide screen.
        view.getLayoutParams().height = (int) (ViewUtils.getScreenWidthInPx() * 0.2);
        view.getLayoutParams().width = view.getLayoutParams().height;

        // CAMERA has no case of its own and gets the default camera icon; any type without a case
        // falls to the same default.
        switch (bubblesList.bubbles.get(index)) {
            case NORMAL:
                iv.setImageResource(R.drawable.ar_ic_bubble_chat);
                break;
            case DREAM:
                iv.setImageResource(R.drawable.ar_ic_bubble_dream);
                break;
            case PIXEL:
                iv.setImageResource(R.drawable.ar_ic_bubble_pixel);
                break;
            case ANGRY:
                iv.setImageResource(R.drawable.ar_ic_bubble_angry);
                break;
            case BOO:
                iv.setImageResource(R.drawable.ar_ic_bubble_boo);
                break;
            case SPACE:
                iv.setImageResource(R.drawable.ar_ic_bubble_space);
                break;
            case WILD_WEST:
                iv.setImageResource(R.drawable.ar_ic_bubble_wild_west);
                break;
            case GREEN_BOOM:
                iv.setImageResource(R.drawable.ar_ic_bubble_green_boom);
                break;
            case YELLOW_BOOM:
                iv.setImageResource(R.drawable.ar_ic_bubble_yellow_boom);
                break;
            case COOL:
                iv.setImageResource(R.drawable.ar_ic_bubble_cool);
                break;
            case CLOUD:
                iv.setImageResource(R.drawable.ar_ic_bubble_cloud);
                break;
            case HAND_DRAWN:
                iv.setImageResource(R.drawable.ar_ic_bubble_hand_drawn);
                break;
            case DOUBLE:
                iv.setImageResource(R.drawable.ar_ic_bubble_double);
                break;
            case CRACK:
                iv.setImageResource(R.drawable.ar_ic_bubble_crack);
                break;
            case HEART:
                iv.setImageResource(R.drawable.ar_ic_bubble_heath);
                break;
            default:
                iv.setImageResource(R.drawable.ar_ic_bubble_camera);
                break;
        }
        return view;
    }

    @Override
    public int getItemsCount() {
        return bubblesList.bubbles.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        // Returns empty for every index, so each item is identified only by its icon.
        return "";
    }
}
