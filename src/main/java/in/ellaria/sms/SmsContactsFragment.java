/*
 * search is the one path that fills the list: on its first call with an activity attached it reads
 * the phone contacts once into allContacts, then filters them into shownContacts and refreshes the
 * adapter and the empty label. onCreateView calls it again with the stored query, so a query given
 * before the view exists is applied once it does. Rows are read by position from shownContacts.
 */
package in.ellaria.sms;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.SmsActivity;
import in.ellaria.model.Contact;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Page 2 of the SMS flow: the device's contacts that have a phone number, filtered by the search
 * field's text (name or number). Picking one hands it to the activity.
 */
public class SmsContactsFragment extends Fragment {

    /**
     * Null until the first search with an activity attached; after that it is never reloaded for
     * this fragment instance.
     */
    private ArrayList<Contact> allContacts;
    private ArrayList<Contact> shownContacts = new ArrayList<>();
    /**
     * The last trimmed query, kept so onCreateView can apply it again.
     */
    private String query = "";
    private ContactsAdapter adapter;
    private TextView tvEmpty;

    public SmsContactsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sms_contacts, container, false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.rv_sms_contacts);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ContactsAdapter();
        recyclerView.setAdapter(adapter);
        tvEmpty = (TextView) v.findViewById(R.id.tv_sms_contacts_empty);
        // Also performs the first load of the contacts when the view is first created.
        search(query);
        return v;
    }

    /**
     * Shows the contacts whose name or number contains the query (case-insensitive). An empty
     * query shows them all.
     */
    public void search(String query) {
        // Stored before the activity check so a call made while detached still takes effect on the
        // next onCreateView.
        this.query = query != null ? query.trim() : "";
        if (getActivity() == null)
            return;
        if (allContacts == null)
            allContacts = loadContacts();

        // Names are compared lowercased, numbers against the lowered query as they are: " Ann "
        // becomes "ann" and matches "Anna", and "98" matches "+91 98765", but "9876" does not
        // match "98 76" because the spaces stay in the number.
        String lowerQuery = this.query.toLowerCase(Locale.getDefault());
        shownContacts = new ArrayList<>();
        for (Contact contact : allContacts) {
            // An empty query adds every contact.
            if (lowerQuery.length() == 0
                    || contact.getName().toLowerCase(Locale.getDefault()).contains(lowerQuery)
                    || contact.getPhoneNumber().contains(lowerQuery)) {
                shownContacts.add(contact);
            }
        }
        // Both views exist only after onCreateView, which search may precede.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (tvEmpty != null)
            tvEmpty.setVisibility(shownContacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private ArrayList<Contact> loadContacts() {
        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The projection fixes the column indexes read below, 0 for the name and 1 for the
            // number, sorted by name; the phone table has one row per number, so a contact with
            // two numbers appears twice.
            cursor = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String number = cursor.getString(1);
                    // Blank numbers are skipped, and a null name falls back to the number, so
                    // getName is never null in the filter.
                    if (number == null || number.trim().length() == 0)
                        continue;
                    contacts.add(new Contact(name != null ? name : number, number));
                }
            }
        } catch (SecurityException e) {
            // Without READ_CONTACTS the list stays empty.
            e.printStackTrace();
        } finally {
            // In finally so the cursor is closed after a SecurityException as well.
            if (cursor != null)
                cursor.close();
        }
        return contacts;
    }

    private class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sms_contact, parent, false);
            return new ContactViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            final Contact contact = shownContacts.get(position);
            holder.name.setText(contact.getName());
            holder.number.setText(contact.getPhoneNumber());
            // Rebound on every bind so a recycled row reports the contact now shown in it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof SmsActivity)
                        ((SmsActivity) getActivity()).onContactChosen(contact);
                }
            });
        }

        @Override
        public int getItemCount() {
            return shownContacts.size();
        }
    }

    private static class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView name, number;

        ContactViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_contact_name);
            number = (TextView) itemView.findViewById(R.id.tv_contact_number);
            name.setTypeface(ApplicationProperties.fontRobotoMedium);
            number.setTypeface(ApplicationProperties.fontRobotoLight);
        }
    }
}
