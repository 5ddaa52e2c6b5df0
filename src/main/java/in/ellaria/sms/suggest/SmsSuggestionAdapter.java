/*
 * Binds SuggestMessage items to rows that show the text, the like count and a like icon, with
 * widths taken from the screen width. A single click listener serves both the like area and the
 * icon. It finds the row's position, flips the item's like state and count locally, sends the new
 * state with setLike and redraws the list. The list is the owning fragment's own ArrayList, held
 * by reference, so the fragment's changes appear after a notify.
 */
package in.ellaria.sms.suggest;

import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.customviews.AutoResizeTextView;
import in.ellaria.model.SuggestMessage;
import in.ellaria.network.volleyRequests.SmsSuggestionRequests;

import java.util.ArrayList;

public class SmsSuggestionAdapter extends RecyclerView.Adapter<SmsSuggestionAdapter.ViewHolder> {

    /**
     * The same ArrayList the fragment fills and clears; its size and order are whatever the
     * fragment last left.
     */
    private ArrayList<SuggestMessage> messagesList;
    private int mScreenWidth;
    private SmsSuggestionActivity mActivity;
    /**
     * Used by the click listener to turn a clicked view back into an adapter position.
     */
    private RecyclerView recyclerView;

    SmsSuggestionAdapter(SmsSuggestionActivity mActivity, RecyclerView recyclerView, ArrayList<SuggestMessage> list, int width) {
        messagesList = list;
        this.mScreenWidth = width;
        this.mActivity = mActivity;
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return messagesList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the model, not from the position.
        return messagesList.get(position).getId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.sms_suggest_item, viewGroup, false);
        ViewHolder pvh = new ViewHolder(v);
        // Widths are fixed fractions of the screen width, truncated to int: a 1080-pixel screen
        // gives the message 972 and the counter 75 (1080 × 0.07 = 75.6).
        pvh.message.getLayoutParams().width = (int) (mScreenWidth * 0.9);
        pvh.likesCounter.getLayoutParams().width = (int) (mScreenWidth * 0.07);

        // The listener is set once per holder and looks up the row position at click time, so a
        // recycled holder acts on the item it currently shows.
        pvh.likeParent.setOnClickListener(likeClickListener);
        pvh.actionLike.setOnClickListener(likeClickListener);

        pvh.message.setTypeface(ApplicationProperties.fontRobotoLight);
        pvh.likesCounter.setTypeface(ApplicationProperties.fontRobotoLight);

        return pvh;
    }

    /**
     * Example: an item liked by me with 5 likes becomes unliked with 4 and sends "0"; an unliked
     * item with 5 becomes liked with 6 and sends "1". A liked item whose count is 0 is left
     * unchanged and nothing is sent.
     */
    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.like_parent: {
                    try {
                        // The like area sits two levels below the row root, so its grandparent is
                        // the view the RecyclerView knows. A view that is not a child gives -1,
                        // which the check skips.
                        int position = recyclerView.getChildAdapterPosition((View)v.getParent().getParent());
                        if (position >= 0 && position <= messagesList.size()) {
                            SuggestMessage temp = messagesList.get(position);

                            // Built with the two-argument constructor, so no result listener is
                            // passed and the reply is not handled here.
                            SmsSuggestionRequests smsSuggestionRequests = new SmsSuggestionRequests(EllariaApplication.getAppContext(),mActivity);
                            if (temp.isLikedByMe()) {
                                if (temp.getLikesCount() > 0) {
                                    temp.setLikesCount(temp.getLikesCount() - 1);
                                    temp.setLikedByMe(false);
                                    smsSuggestionRequests.setLike(String.valueOf(temp.getId()),"0");
                                    notifyDataSetChanged();
                                }
                            } else {
                                if (!temp.isLikedByMe() && temp.getLikesCount() >= 0) {
                                    temp.setLikesCount(temp.getLikesCount() + 1);
                                    temp.setLikedByMe(true);
                                    smsSuggestionRequests.setLike(String.valueOf(temp.getId()),"1");
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (ClassCastException | IndexOutOfBoundsException e) {
                        // A parent that is not a View, or an index past the list, is caught and
                        // only printed, so the click does nothing.
                        e.printStackTrace();
                    }
                }
                break;
                case R.id.iv_suggest_like: {
                    try {
                        // The icon is one level deeper than the like area, so it takes three
                        // parent steps to reach the row root; the rest repeats the like-area
                        // branch.
                        int position = recyclerView.getChildAdapterPosition((View)v.getParent().getParent().getParent());
                        if (position >= 0 && position <= messagesList.size()) {
                            SuggestMessage temp = messagesList.get(position);

                            SmsSuggestionRequests smsSuggestionRequests = new SmsSuggestionRequests(EllariaApplication.getAppContext(),mActivity);
                            if (temp.isLikedByMe()) {
                                if (temp.getLikesCount() > 0) {
                                    temp.setLikesCount(temp.getLikesCount() - 1);
                                    temp.setLikedByMe(false);
                                    smsSuggestionRequests.setLike(String.valueOf(temp.getId()),"0");
                                    notifyDataSetChanged();
                                }
                            } else {
                                if (!temp.isLikedByMe() && temp.getLikesCount() >= 0) {
                                    temp.setLikesCount(temp.getLikesCount() + 1);
                                    temp.setLikedByMe(true);
                                    smsSuggestionRequests.setLike(String.valueOf(temp.getId()),"1");
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (ClassCastException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    };

    @Override
    public void onBindViewHolder(ViewHolder suggestMessageHolder, int position) {
        if (position >= 0 && position <= messagesList.size()) {
            SuggestMessage temp = messagesList.get(position);
            suggestMessageHolder.message.setText(temp.getMessage());
            suggestMessageHolder.likesCounter.setText(String.valueOf(temp.getLikesCount()));
            // A liked item gets the first icon URI and an accent-coloured count; any other item
            // gets the second URI and a gray count.
            if (temp.isLikedByMe()) {
                suggestMessageHolder.actionLike.setImageURI(Uri.parse("res:///2130837784"));
                suggestMessageHolder.likesCounter.setTextColor(ContextCompat.getColor(mActivity,R.color.accent));
                temp.setLikedByMe(true);
            } else {
                suggestMessageHolder.actionLike.setImageURI(Uri.parse("res:///2130837783"));
                suggestMessageHolder.likesCounter.setTextColor(ContextCompat.getColor(mActivity,R.color.gray_buttons));
            }
            // A zero count overrides the branch above: the row is drawn unliked and the model's
            // liked flag is cleared, so the next click will like it.
            if (temp.getLikesCount() == 0) {
                suggestMessageHolder.actionLike.setImageURI(Uri.parse("res:///2130837783"));
                suggestMessageHolder.likesCounter.setTextColor(ContextCompat.getColor(mActivity,R.color.gray_buttons));
                temp.setLikedByMe(false);
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView message;
        TextView likesCounter;
        SimpleDraweeView actionLike;
        LinearLayout likeParent;

        ViewHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.tv_msg_suggest_item);
            // The layout must hold an AutoResizeTextView here or the cast throws; it is stored
            // only as a TextView.
            likesCounter = (AutoResizeTextView) itemView.findViewById(R.id.tv_suggest_likes_counter);
            actionLike = (SimpleDraweeView) itemView.findViewById(R.id.iv_suggest_like);
            likeParent = (LinearLayout) itemView.findViewById(R.id.like_parent);
        }
    }
}
