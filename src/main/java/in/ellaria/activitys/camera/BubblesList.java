/*
 * Keeps two parallel lists, a display name and a BubbleType per entry. addFilter always appends to
 * both together, so index i in names matches index i in bubbles, which BubblePickerAdapter reads
 * by picker index.
 */
package in.ellaria.activitys.camera;

import java.util.LinkedList;
import java.util.List;

public class BubblesList {

    public List<String> names;
    public List<BubbleType> bubbles;

    public BubblesList() {
        names = new LinkedList<String>();
        bubbles = new LinkedList<>();
    }

    public void addFilter(String name, BubbleType filter) {
        names.add(name);
        bubbles.add(filter);
    }

    public enum BubbleType {


    CAMERA,
        NORMAL,
        DREAM,
        PIXEL,
        ANGRY,
        BOO,
        DOUBLE,
        SPACE,
        WILD_WEST,
        CLOUD,
        COOL,
        GREEN_BOOM,
        HAND_DRAWN,
        YELLOW_BOOM,
        CRACK,
        HEART,
    }
}
