// Stand-in for com.heinrichreimersoftware.materialintro.app.IntroActivity (the material-intro
// library, not served by any registry): an AppCompatActivity that pages through the slides added
// with addSlide, in a ViewPager, on each slide's background colour (blended while swiping; the
// dark colour tints the status bar), with back and next buttons that can be hidden. nextSlide()
// moves on (on the last slide it finishes the intro with RESULT_OK), previousSlide() moves back,
// and the back key moves back (leaves on the first slide). A move, by button, call or swipe, only
// happens when the shown slide's fragment allows it (SlideFragment.canGoForward/canGoBackward).
// The views are built in code, so no resources are needed; the activity needs a Theme.AppCompat
// theme without an action bar.
package com.heinrichreimersoftware.materialintro.app;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.heinrichreimersoftware.materialintro.slide.Slide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {

    // A fixed id (outside the ranges aapt gives), so the pager's fragments find their container
    // again when the activity is recreated.
    private static final int PAGER_ID = 0x00E1A001;

    private final List<Slide> mSlides = new ArrayList<>();
    private final SparseArray<Fragment> mShownFragments = new SparseArray<>();
    private final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    private FrameLayout mRoot;
    private SlidePager mPager;
    private SlideAdapter mAdapter;
    private ImageButton mButtonBack;
    private ImageButton mButtonNext;
    private boolean mButtonBackVisible = true;
    private boolean mButtonNextVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRoot = new FrameLayout(this);

        mPager = new SlidePager(this);
        mPager.setId(PAGER_ID);
        mAdapter = new SlideAdapter();
        mPager.setAdapter(mAdapter);
        mRoot.addView(mPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        mButtonBack = button(android.R.drawable.ic_media_previous, "Back");
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousSlide();
            }
        });
        mRoot.addView(mButtonBack, new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.START));
        mButtonNext = button(android.R.drawable.ic_media_next, "Next");
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSlide();
            }
        });
        mRoot.addView(mButtonNext, new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END));

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                showColors(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                showColors(position, 0f);
                updateButtons();
            }
        });

        setContentView(mRoot);
        updateButtons();
    }

    private ImageButton button(int drawable, String description) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(drawable);
        button.setContentDescription(description);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    public void setButtonBackVisible(boolean visible) {
        mButtonBackVisible = visible;
        updateButtons();
    }

    public void setButtonNextVisible(boolean visible) {
        mButtonNextVisible = visible;
        updateButtons();
    }

    public void addSlide(Slide slide) {
        mSlides.add(slide);
        mAdapter.notifyDataSetChanged();
        showColors(mPager.getCurrentItem(), 0f);
        updateButtons();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPager.addOnPageChangeListener(listener);
    }

    public void nextSlide() {
        int position = mPager.getCurrentItem();
        if (!canGoForward(position))
            return;
        if (position < mSlides.size() - 1) {
            mPager.setCurrentItem(position + 1, true);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void previousSlide() {
        int position = mPager.getCurrentItem();
        if (position > 0 && canGoBackward(position))
            mPager.setCurrentItem(position - 1, true);
    }

    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() > 0)
            previousSlide();
        else
            super.onBackPressed();
    }

    // The fragment shown at the position (after a recreation, the one the fragment manager
    // restored), else the one the slide was built with.
    private Fragment fragmentAt(int position) {
        Fragment fragment = mShownFragments.get(position);
        return fragment != null ? fragment : mSlides.get(position).getFragment();
    }

    private boolean canGoForward(int position) {
        if (position >= mSlides.size())
            return false;
        Fragment fragment = fragmentAt(position);
        return !(fragment instanceof SlideFragment) || ((SlideFragment) fragment).canGoForward();
    }

    private boolean canGoBackward(int position) {
        if (position >= mSlides.size())
            return false;
        Fragment fragment = fragmentAt(position);
        return !(fragment instanceof SlideFragment) || ((SlideFragment) fragment).canGoBackward();
    }

    private void updateButtons() {
        if (mButtonBack == null)
            return;
        int position = mPager.getCurrentItem();
        mButtonBack.setVisibility(mButtonBackVisible && position > 0 ? View.VISIBLE : View.GONE);
        mButtonNext.setVisibility(mButtonNextVisible && !mSlides.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private int color(int colorRes) {
        return colorRes == 0 ? Color.TRANSPARENT : ContextCompat.getColor(this, colorRes);
    }

    private void showColors(int position, float offset) {
        if (position >= mSlides.size())
            return;
        Slide slide = mSlides.get(position);
        int background = color(slide.getBackground());
        int backgroundDark = color(slide.getBackgroundDark());
        if (offset > 0f && position + 1 < mSlides.size()) {
            Slide next = mSlides.get(position + 1);
            background = (Integer) mArgbEvaluator.evaluate(offset, background, color(next.getBackground()));
            backgroundDark = (Integer) mArgbEvaluator.evaluate(offset, backgroundDark, color(next.getBackgroundDark()));
        }
        mRoot.setBackgroundColor(background);
        if (slide.getBackgroundDark() != 0)
            getWindow().setStatusBarColor(backgroundDark);
    }

    private final class SlideAdapter extends FragmentPagerAdapter {

        SlideAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return mSlides.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return mSlides.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mShownFragments.put(position, fragment);
            return fragment;
        }
    }

    // A ViewPager that ignores a swipe towards a slide the shown slide does not let the user go to.
    private final class SlidePager extends ViewPager {

        private float mDownX;

        SlidePager(Context context) {
            super(context);
        }

        private boolean blocked(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getX();
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getX() - mDownX;
                int position = getCurrentItem();
                return (dx < 0 && !canGoForward(position)) || (dx > 0 && !canGoBackward(position));
            }
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return !blocked(event) && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return blocked(event) || super.onTouchEvent(event);
        }
    }
}
