// Stand-in for com.heinrichreimersoftware.materialintro.app.SlideFragment (the material-intro
// library, not served by any registry): the fragment of a slide, which tells the IntroActivity
// whether the user may move on from it (canGoForward) or back (canGoBackward). Both are allowed
// unless a subclass says otherwise.
package com.heinrichreimersoftware.materialintro.app;

import android.support.v4.app.Fragment;

public class SlideFragment extends Fragment {

    public boolean canGoForward() {
        return true;
    }

    public boolean canGoBackward() {
        return true;
    }
}
