/*
 * Lists the newest suggestions with pull-to-refresh, fetched by
 * SmsSuggestionRequests.getNewSuggestionList. It reuses the hot-suggestions layout, so both
 * screens need the same view ids. The host activity is cached in onCreate and used by setupView.
 * setupView posts the first load, and each reply arrives in onResult, which ends the refresh.
 */
package in.ellaria.sms.suggest;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.model.SuggestMessage;
import in.ellaria.network.volleyRequests.SmsSuggestionRequests;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

public class NewSuggestSmsFragment extends Fragment implements SmsSuggestionRequests.SuggestResult,
        SwipeRefreshLayout.OnRefreshListener {

    private SmsSuggestionActivity mActivity;
    private RecyclerView rvSuggest;
    private SmsSuggestionAdapter smsSuggestionAdapter;
    private SmsSuggestionRequests smsSuggestionRequests;
    private ArrayList<SuggestMessage> suggestMessages;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless the host is a SmsSuggestionActivity; setupView depends on this
        // field being set first.
        mActivity = (SmsSuggestionActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the hot-suggestions layout; rv_suggest and swiperefresh must exist in it.
        View v = inflater.inflate(R.layout.fragment_hot_suggest_sms, container, false);
        setupView(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResult(int requestType, String response) {
        switch (requestType) {
            case 3:
                // Only type 3, the reply to getNewSuggestionList, is taken. It is parsed with the
                // same list object the adapter shows, and the spinner is then stopped.
                SmsSuggestionRequests.parseListResponse(response, suggestMessages, smsSuggestionAdapter);
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        getList();
    }

    public void setupView(View v) {
        rvSuggest = (RecyclerView) v.findViewById(R.id.rv_suggest);
        LinearLayoutManager llm = new LinearLayoutManager(mActivity);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        rvSuggest.setHasFixedSize(true);
        rvSuggest.setLayoutManager(llm);
        suggestMessages = new ArrayList<>();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The pixel width of the default display sets the row widths inside the adapter.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        smsSuggestionAdapter = new SmsSuggestionAdapter(mActivity, rvSuggest, suggestMessages, displayMetrics.widthPixels);
        rvSuggest.setAdapter(smsSuggestionAdapter);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Running this after the view is built shows the refresh indicator and triggers the first
        // fetch; later fetches come only from swipes.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                getList();
            }
        });
    }

    private void getList() {
        // With no connection the refresh is ended at once instead of sending a request that cannot
        // complete.
        if (Utils.isOnline(mActivity)) {
            smsSuggestionRequests = new SmsSuggestionRequests(EllariaApplication.getAppContext(), this, mActivity);
            smsSuggestionRequests.getNewSuggestionList();
        } else if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
