/*
 * Sets up an intro-screen fragment showing a RecyclerView in a two-column vertical staggered grid,
 * inflated from the people-search layout, with introAdapter as its adapter. The host activity is
 * cast to IntroActivit in onCreate, so hosting it elsewhere throws ClassCastException. That stored
 * reference is read in setupView during onCreateView, which runs later.
 */
package in.ellaria.utils.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.activitys.intro.IntroAdapter;
import in.ellaria.network.VolleySingelton;

public class PeopleIntroFragmentOld extends Fragment {
    private IntroActivit mActivity;
    private IntroAdapter introAdapter;
    private RecyclerView rv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity= (IntroActivit) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_people_search, container, false);
        setupView(v);
        return v;
    }

    public void setupView(View v){
        rv= (RecyclerView) v.findViewById(R.id.rv);
        StaggeredGridLayoutManager gaggeredGridLayoutManager=new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(gaggeredGridLayoutManager);
        DisplayMetrics displayMetrics=new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        rv.setAdapter(introAdapter);
        // Passing an empty keyword means setup finishes by clearing pending people-search
        // requests.
        setSearchText("");
    }

    public void setSearchText(String keyWord){
        // Drops pending Volley requests tagged searchPeopleRequest through the shared application
        // context; the keyword does not change what is cancelled.
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("searchPeopleRequest");

    }
}
