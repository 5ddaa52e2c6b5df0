/*
 * Hosts the onboarding flow on the material-intro library. Four fragment slides are added in a
 * fixed order: username, hashtags, phone verification, people. All of them share the primary
 * background and the accent dark background. The library's back and next buttons are hidden, so
 * each slide fragment moves the pager itself by calling nextSlide or previousSlide on this
 * activity. The activity records the current page index for its back-key handling. It also exposes
 * the display width in pixels, which the people-list adapter reads after casting its fragment's
 * activity to this class.
 */
package in.ellaria.activitys.intro;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;

import in.ellaria.R;
import in.ellaria.activitys.intro.fragments.ChangeUsernameFragment;
import in.ellaria.activitys.intro.fragments.HashtagsFragment;
import in.ellaria.activitys.intro.fragments.PeopleFragment;
import in.ellaria.activitys.intro.fragments.VerifySmsFrafment;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

/**
 * Intro flow of four slides in fixed order: username, hashtags, phone verification, people. The
 * library's own back and next buttons are hidden, so each slide's fragment drives navigation itself.
 */
public class IntroActivit extends IntroActivity {

    private int selectedSlide;
    /**
     * Display width in pixels, measured once in onCreate; other intro classes read it through a
     * cast, so it only holds a real value after onCreate has run.
     */
    public int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.Log("IntroActivit", "IntroActivit Activity onCreate: " + UserInstance.getInstance().getmUserId());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;

        setButtonBackVisible(false);
        setButtonNextVisible(false);

        Slide changeUserNameSlide = new FragmentSlide.Builder()
                .background(R.color.primary)
                .backgroundDark(R.color.accent)
                .fragment(ChangeUsernameFragment.newInstance())
                .build();

        addSlide(changeUserNameSlide);

        Slide hashtagsSlide = new FragmentSlide.Builder()
                .background(R.color.primary)
                .backgroundDark(R.color.accent)
                .fragment(HashtagsFragment.newInstance())
                .build();

        addSlide(hashtagsSlide);

        Slide verifySmsSlide = new FragmentSlide.Builder()
                .background(R.color.primary)
                .backgroundDark(R.color.accent)
                .fragment(VerifySmsFrafment.newInstance())
                .build();

        addSlide(verifySmsSlide);

        Slide peopleSlide = new FragmentSlide.Builder()
                .background(R.color.primary)
                .backgroundDark(R.color.accent)
                .fragment(PeopleFragment.newInstance())
                .build();

        addSlide(peopleSlide);


        // Keeps selectedSlide equal to the pager's current index so onBackPressed can tell whether
        // the first slide is showing.
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedSlide = position;


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // On the first slide (index 0) the back key is swallowed and nothing happens; from any
        // later slide the library's own back handling runs.
        if (selectedSlide != 0) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
