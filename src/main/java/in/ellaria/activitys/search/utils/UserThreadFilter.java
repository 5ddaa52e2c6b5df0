/*
 * Matches run on the Filter's worker thread in performFiltering over originalList. publishResults
 * then copies them into the adapter's filteredUsers in place and notifies the adapter.
 */
package in.ellaria.activitys.search.utils;

import android.widget.Filter;

import in.ellaria.model.UserThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the local threads by user name for the search box's drop-down: a thread matches when
 * its name contains the typed text, ignoring case. The matches become the adapter's
 * filteredUsers.
 */
public class UserThreadFilter extends Filter {

    private final AutoCompleteCustomAdapter adapter;
    private final List<UserThread> originalList;

    public UserThreadFilter(AutoCompleteCustomAdapter adapter, List<UserThread> originalList) {
        super();
        this.adapter = adapter;
        this.originalList = originalList;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<UserThread> filteredList = new ArrayList<>();
        FilterResults results = new FilterResults();

        // Length is tested before trimming, so blank text like "  " trims to "" and matches every
        // thread that has a name.
        if (constraint == null || constraint.length() == 0) {
            filteredList.addAll(originalList);
        } else {
            // Example: " An" becomes "an", which matches "Hannah".
            String filterPattern = constraint.toString().toLowerCase().trim();
            for (UserThread user : originalList) {
                // Threads with a null name never match typed text.
                if (user.getUserName() != null && user.getUserName().toLowerCase().contains(filterPattern)) {
                    filteredList.add(user);
                }
            }
        }
        results.values = filteredList;
        results.count = filteredList.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Cleared even when values is null, which leaves the drop-down empty.
        adapter.filteredUsers.clear();
        if (results.values != null) {
            adapter.filteredUsers.addAll((List<UserThread>) results.values);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        // This text goes into the search box when a suggestion is picked.
        return ((UserThread) resultValue).getUserName();
    }
}
