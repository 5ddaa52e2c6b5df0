// Stand-in for com.heinrichreimersoftware.materialintro.slide.Slide (the material-intro library,
// not served by any registry): one page of an IntroActivity: its fragment and its background
// colours (colour resource ids, 0 for none).
package com.heinrichreimersoftware.materialintro.slide;

import android.support.v4.app.Fragment;

public interface Slide {

    Fragment getFragment();

    int getBackground();

    int getBackgroundDark();
}
