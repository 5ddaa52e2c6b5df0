/*
 * Builds a vertical list whose rows are read by position from smsCategories. onActivityCreated
 * starts a SecretSmsRequests call, and its callback replaces that list and refreshes the adapter.
 * A row click goes through onCategoryClicked, either to the host SmsActivity or to a new
 * SmsSuggestionActivity. The adapter is made in onCreateView, which runs before onActivityCreated,
 * so a normal answer finds it ready.
 */
package in.ellaria.sms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.ellaria.ApplicationProperties;
import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.SmsActivity;
import in.ellaria.model.SmsCategory;
import in.ellaria.network.volleyRequests.SecretSmsRequests;
import in.ellaria.sms.suggest.SmsSuggestionActivity;

import java.util.ArrayList;

/**
 * Page 0 of the SMS flow: the message categories from the server, each in its own colour. Picking
 * one hands its messages to the activity; the discover category opens the suggestions screen.
 */
public class SmsCategoryFragment extends Fragment implements SecretSmsRequests.CategoryResult {

    /**
     * Replaced with a new list on every answer, never changed in place; the adapter reads it by
     * index, so each replacement must be followed by notifyDataSetChanged.
     */
    private ArrayList<SmsCategory> smsCategories = new ArrayList<>();
    private CategoryAdapter adapter;

    public SmsCategoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sms_category, container, false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.rv_sms_categories);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CategoryAdapter();
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The answer may come twice: from the cache first, then from the server.
        SecretSmsRequests request = new SecretSmsRequests(EllariaApplication.getAppContext(), this);
        request.getSmsCategories();
    }

    @Override
    public void onPreLoadedMessagesDone(boolean result, ArrayList<SmsCategory> categories) {
        // A failed answer or a null list empties the list rather than keeping the last one: a
        // cached answer with 5 categories followed by a failed server answer leaves 0 rows.
        if (result && categories != null) {
            smsCategories = new ArrayList<>(categories);
        } else {
            smsCategories = new ArrayList<>();
        }
        // Without an adapter the new list is only kept, and the first bind shows it.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // The activity is told the categories are loaded after failures too, not only when rows
        // arrived.
        if (getActivity() instanceof SmsActivity)
            ((SmsActivity) getActivity()).setCategoriesLoaded(true);
    }

    /**
     * Both branches need an SmsActivity host; under any other host a click, even on the discover
     * row, does nothing.
     */
    private void onCategoryClicked(SmsCategory category) {
        if (!(getActivity() instanceof SmsActivity))
            return;
        if (category.isDiscover()) {
            startActivity(new Intent(getActivity(), SmsSuggestionActivity.class));
        } else {
            ((SmsActivity) getActivity()).onCategoryPicked(category.getName(), category.getMessages());
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sms_category, parent, false);
            return new CategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            final SmsCategory category = smsCategories.get(position);
            holder.name.setText(category.getName());
            try {
                // Color.parseColor throws IllegalArgumentException for a string it cannot read and
                // NullPointerException for null; either case falls back to the accent colour.
                holder.name.setBackgroundColor(Color.parseColor(category.getColor()));
            } catch (IllegalArgumentException | NullPointerException e) {
                holder.name.setBackgroundResource(R.color.accent);
            }
            // Set on every bind because holders are recycled; the listener captures this
            // position's category, not the holder's first one.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCategoryClicked(category);
                }
            });

            // The activity keeps the tip-focus and discover rows for its tips.
            if (getActivity() instanceof SmsActivity) {
                // Each bind of a flagged row passes the holder's current TextView, so after
                // recycling the activity holds the view most recently bound to that category.
                if (category.isTipFocus())
                    ((SmsActivity) getActivity()).setFocusCategory(holder.name);
                if (category.isDiscover())
                    ((SmsActivity) getActivity()).setDiscoverCategoty(holder.name);
            }
        }

        @Override
        public int getItemCount() {
            return smsCategories.size();
        }
    }

    /**
     * Static, so it holds no link to the fragment; the font is set once per inflated row, not on
     * each bind.
     */
    private static class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView name;

        CategoryViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_sms_category);
            name.setTypeface(ApplicationProperties.fontRobotoMedium);
        }
    }
}
