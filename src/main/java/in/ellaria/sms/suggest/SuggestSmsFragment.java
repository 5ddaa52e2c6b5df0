/*
 * Lets the user type and submit a suggestion, with the list of suggestions below it and
 * pull-to-refresh. The list request and the add request both report to onResult: type 1 carries
 * the list and type 4 the add reply. onClick locks the input and button, checks the text and sends
 * it. parseAddResponse unlocks the form on every reply; on success it also empties the list and
 * reloads it. Scrolling the list hides the keyboard.
 */
package in.ellaria.sms.suggest;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.model.SuggestMessage;
import in.ellaria.network.volleyRequests.SmsSuggestionRequests;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

public class SuggestSmsFragment extends Fragment implements View.OnClickListener,
        SmsSuggestionRequests.SuggestResult, SwipeRefreshLayout.OnRefreshListener {

    private SmsSuggestionActivity mActivity;
    private Button btnSend;
    private EditText etSuggestMsg;
    private RecyclerView rvSuggest;
    private SmsSuggestionAdapter smsSuggestionAdapter;
    private SmsSuggestionRequests smsSuggestionRequests;
    private ArrayList<SuggestMessage> suggestMessages;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs a SmsSuggestionActivity host; setupView and onClick use this field.
        mActivity = (SmsSuggestionActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_suggest_sms, container, false);
        setupView(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_suggest:
                // Input and button are disabled first so a second tap cannot send twice. Each
                // branch below either re-enables them at once or leaves that to parseAddResponse
                // when the add request answers.
                etSuggestMsg.setEnabled(false);
                btnSend.setEnabled(false);
                // Text is accepted when it has more than one character after trimming and at most
                // 140 characters untrimmed. For example " a " trims to 1 and is rejected; 140
                // letters pass and 141 fail.
                if (etSuggestMsg.getText().toString().trim().length() > 1 && etSuggestMsg.getText().length() <= 140 && !isEmpty(etSuggestMsg)) {
                    // When offline nothing is sent, and the input and button are re-enabled so
                    // the user can try again.
                    if (Utils.isOnline(mActivity)) {
                        smsSuggestionRequests = new SmsSuggestionRequests(EllariaApplication.getAppContext(), this, mActivity);
                        // The untrimmed text is sent.
                        smsSuggestionRequests.addSuggestion(etSuggestMsg.getText().toString());
                    } else {
                        etSuggestMsg.setEnabled(true);
                        btnSend.setEnabled(true);
                    }
                } else {
                    // Suggestion is too short
                    mActivity.showError("Your suggestion is to short");
                    etSuggestMsg.setEnabled(true);
                    btnSend.setEnabled(true);
                }
                break;
        }
    }


    @Override
    public void onResult(int type, String response) {
        switch (type) {
            case 1:
                // The list reply is parsed into the list the adapter reads, then the refresh
                // indicator is stopped.
                SmsSuggestionRequests.parseListResponse(response, suggestMessages, smsSuggestionAdapter);
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                break;
            case 4:
                parseAddResponse(response);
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
        etSuggestMsg = (EditText) v.findViewById(R.id.et_suggest_msg);
        etSuggestMsg.setTypeface(ApplicationProperties.fontRobotoLight);

        btnSend = (Button) v.findViewById(R.id.btn_send_suggest);
        btnSend.setTypeface(ApplicationProperties.fontRobotoLight);
        btnSend.setOnClickListener(this);

        rvSuggest = (RecyclerView) v.findViewById(R.id.rv_suggest);
        LinearLayoutManager llm = new LinearLayoutManager(mActivity);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        rvSuggest.setHasFixedSize(true);
        rvSuggest.setLayoutManager(llm);
        suggestMessages = new ArrayList<>();
        // Any change of scroll state hides the keyboard so it does not cover the list while the
        // user browses.
        rvSuggest.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                mActivity.hideKeyboard();
            }
        });
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        smsSuggestionAdapter = new SmsSuggestionAdapter(mActivity, rvSuggest, suggestMessages, displayMetrics.widthPixels);
        rvSuggest.setAdapter(smsSuggestionAdapter);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so the spinner and the first load start after the view is built; later loads come
        // from swipes or a successful submission.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                getList();
            }
        });
    }

    private void getList() {
        if (Utils.isOnline(mActivity)) {
            smsSuggestionRequests = new SmsSuggestionRequests(EllariaApplication.getAppContext(), this, mActivity);
            smsSuggestionRequests.getSuggestionList();
        } else if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * True when the field holds only whitespace.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() == 0;
    }

    /**
     * Every branch re-enables the input and button, undoing the lock set in onClick.
     */
    public void parseAddResponse(String result) {
        switch (result) {
            case "ok": // Message submitted successfully.
                etSuggestMsg.getText().clear();
                // The old items are cleared and the adapter told at once, since it reads the same
                // list and must not keep rows for items that are gone; getList then reloads from
                // the server.
                suggestMessages.clear();
                etSuggestMsg.setEnabled(true);
                btnSend.setEnabled(true);
                smsSuggestionAdapter.notifyDataSetChanged();
                EllariaApplication.getInstance().notifyLongMessage("Message submitted successfully.");
                getList();
                break;
            // A server error only unlocks the form; no message is shown here.
            case "serverError":
                etSuggestMsg.setEnabled(true);
                btnSend.setEnabled(true);
                break;
            // Any other reply is treated as a duplicate suggestion.
            default:
                mActivity.showError("This message was already suggested");
                etSuggestMsg.setEnabled(true);
                btnSend.setEnabled(true);
                break;
        }
    }

}
