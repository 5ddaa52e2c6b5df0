/*
 * Holds the fixed list of backgrounds offered by the creator. The list has one RGB colour per
 * entry of the colors array resource, followed by five pattern drawables. The selected background
 * starts as the first entry. next() steps it through the list, and setSelectedBackground replaces
 * it with a background made from an image file.
 */
package in.ellaria.creator;

import android.content.res.Resources;

import in.ellaria.R;

import java.util.ArrayList;

public class BackgroundProvider {

    private ArrayList<Background> backgrounds = new ArrayList<Background>();

    Background selected;
    /**
     * Index into backgrounds of the entry most recently chosen by next(); setSelectedBackground
     * does not change it.
     */
    int i = 0;

    public BackgroundProvider(Resources resources) {
        int[] rainbow = resources.getIntArray(R.array.colors);
        // This loop variable shadows the field i, so building the list leaves the index at 0.
        for (int i : rainbow) {
            backgrounds.add(new Background(i, Background.TYPE_COLOR_RGB));
        }

        backgrounds.add(new Background(R.drawable.sc_pattern_1, resources, Background.TYPE_DRAWABLE));
        backgrounds.add(new Background(R.drawable.sc_pattern_2, resources, Background.TYPE_DRAWABLE));
        backgrounds.add(new Background(R.drawable.sc_pattern_3, resources, Background.TYPE_DRAWABLE));
        backgrounds.add(new Background(R.drawable.sc_pattern_4, resources, Background.TYPE_DRAWABLE));
        backgrounds.add(new Background(R.drawable.sc_pattern_5, resources, Background.TYPE_DRAWABLE));


        selected = backgrounds.get(0);
    }

    public void setSelectedBackground(String path) {
        selected = new Background(path);
    }

    public int getNumberOfItems() {
        return backgrounds.size();
    }

    public Background getSelectedBackground() {
        return selected;
    }

    // Cycles through the backgrounds, wrapping around after the last one
    public void next() {
        // With 6 items, i=5 resets to -1 and ++i selects index 0, while i=0 selects index 1. Entry
        // 0 is preselected, so the first call shows entry 1.
        if (i >= getNumberOfItems() - 1) i = -1;
        selected = backgrounds.get(++i);
    }
}
