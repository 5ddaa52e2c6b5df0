/*
 * setMessages stores a copy of the list and refreshes the adapter if it exists, so it works both
 * before and after onCreateView. The adapter binds rows by position from messages, and a click
 * hands that text to the host SmsActivity.
 */
package in.ellaria.sms;

import android.os.Bundle;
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

import java.util.ArrayList;

/**
 * Page 1 of the SMS flow: the messages of the picked category. Picking one hands it to the
 * activity.
 */
public class SmsMessagesFragment extends Fragment {

    private ArrayList<String> messages = new ArrayList<>();
    private MessagesAdapter adapter;

    public SmsMessagesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sms_messages, container, false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.rv_sms_messages);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MessagesAdapter();
        recyclerView.setAdapter(adapter);
        return v;
    }

    /**
     * Can be called before the view exists; the list is shown once it does.
     */
    public void setMessages(ArrayList<String> messages) {
        // The copy means later changes to the caller's list do not alter rows without a notify;
        // null gives an empty list.
        this.messages = messages != null ? new ArrayList<>(messages) : new ArrayList<String>();
        // Without an adapter the list is only kept, and the first bind shows it.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private class MessagesAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sms_message, parent, false);
            return new MessageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            final String message = messages.get(position);
            holder.text.setText(message);
            // Set on every bind because holders are recycled; it captures this position's text.
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Under any other host the click does nothing.
                    if (getActivity() instanceof SmsActivity)
                        ((SmsActivity) getActivity()).onMessagePicked(message);
                }
            });
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    private static class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView text;

        MessageViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.tv_sms_message);
            text.setTypeface(ApplicationProperties.fontRobotoLight);
        }
    }
}
