/*
 * Binds the activity's answers into rows of a RecyclerView. onCreateViewHolder inflates
 * item_answer into an AnswerViewHolder sized from the screen width. onBindViewHolder then fills in
 * the name, relative time, content and a resized user photo for the answer at that position. The
 * adapter keeps no copy of the data: it reads answerActivity.answers on every bind and count.
 * Tapping the name, photo or row opens the author's profile, and getDateDifference turns the
 * stored UTC timestamp into text such as "3 hours ago".
 */
package in.ellaria.activitys.ask.answerAdapter;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.ellaria.R;
import in.ellaria.activitys.ask.AnswerActivity;
import in.ellaria.model.Answer;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.utils.ActionHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AnswerAdapter extends RecyclerView.Adapter<AnswerViewHolder> {

    /**
     * Read once from the activity in the constructor, then used for the photo size and passed to
     * every view holder.
     */
    private int screenWidth;
    private RecyclerView recyclerView;
    private
    AnswerActivity answerActivity;
    /**
     * A single formatter is shared by every bind; getDateDifference sets its zone and parses with
     * it.
     */
    private SimpleDateFormat simpleDateFormat;

    @SuppressLint("SimpleDateFormat")
    public AnswerAdapter(AnswerActivity activity, RecyclerView recyclerView) {
        this.answerActivity = activity;
        this.recyclerView = recyclerView;
        this.screenWidth = answerActivity.getScreenWidthPx();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(answerActivity).inflate(R.layout.item_answer, parent, false);
        AnswerViewHolder plVh = new AnswerViewHolder(itemView, screenWidth);
        return plVh;
    }

    @Override
    public void onBindViewHolder(final AnswerViewHolder holder, int position) {
        // The position indexes straight into the activity's list, so getItemCount reads the same
        // list to keep the two in step.
        final Answer answer = answerActivity.answers.get(position);
        // Falls back to the username when no display name is set.
        if (answer.getUser().getName() != null)
            holder.tvName.setText(answer.getUser().getName());
        else
            holder.tvName.setText(answer.getUser().getUserName());
        holder.tvDate.setText(getDateDifference(answer.getTime()));
        holder.tvAnswer.setText(answer.getContent());
        // The photo is requested at 20% of the screen width in both dimensions, for example
        // 216x216 px on a 1080 px wide screen. The holder sizes the view itself at 17%.
        ImageLoadHelper.loadLinkImageWithResize(holder.image, answer.getUser().getPhotoLink(),
                (int) (screenWidth * 0.2), (int) (screenWidth * 0.2));

        // Each of the three targets gets a listener bound to this answer. Rebinding a recycled
        // holder replaces them, so a tap opens the profile of the row now shown.
        holder.tvName.setOnClickListener(onItemClick(answer));
        holder.image.setOnClickListener(onItemClick(answer));
        holder.rlParent.setOnClickListener(onItemClick(answer));
    }

    @Override
    public int getItemCount() {
        return answerActivity.answers.size();
    }

    private View.OnClickListener onItemClick(final Answer answer) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHelper.openProfile(answerActivity, answer.getUser().getUserID()
                        , answer.getUser().getUserName());
            }
        };
        return clickListener;
    }

    /**
     * Parses dateString as UTC "yyyy-MM-dd HH:mm:ss" and sorts the elapsed time into buckets.
     * Under 1 minute gives "Just now", and so does a future time, whose negative difference lands
     * here. Under 60 minutes counts minutes, under 24 hours counts hours, and 24 to 47 hours gives
     * "yesterday". From 48 hours on it divides whole hours by 24, so 50 hours gives "2 days ago".
     * A string that doesn't parse returns empty text.
     */
    private CharSequence getDateDifference(String dateString) {
        CharSequence difference = "";

        // Setting UTC before parsing makes the stored time read as UTC rather than in the device
        // zone; this changes the shared formatter.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date1;
        try {
            date1 = simpleDateFormat.parse(dateString);

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        Date date2 = new Date();

        long diff = date2.getTime() - date1.getTime();

        // minutes
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        if (minutes < 1)
            difference = "Just now";
        else if (TimeUnit.MILLISECONDS.toMinutes(date2.getTime() - date1.getTime()) < 60) {
            // The singular form is used only for exactly one, for example 90 seconds truncates to
            // 1 and gives "1 minute ago".
            if (TimeUnit.MILLISECONDS.toMinutes(date2.getTime() - date1.getTime()) == 1)
                difference = TimeUnit.MILLISECONDS.toMinutes(date2.getTime() - date1.getTime()) + " minute ago";
            else
                difference = TimeUnit.MILLISECONDS.toMinutes(date2.getTime() - date1.getTime()) + " minutes ago";
        }

        // hours
        else if (TimeUnit.MILLISECONDS.toHours(date2.getTime() - date1.getTime()) < 24) {
            if (TimeUnit.MILLISECONDS.toHours(date2.getTime() - date1.getTime()) == 1)
                difference = TimeUnit.MILLISECONDS.toHours(date2.getTime() - date1.getTime()) + " hour ago";
            else
                difference = TimeUnit.MILLISECONDS.toHours(date2.getTime() - date1.getTime()) + " hours ago";
        }
        //Days
        else if (TimeUnit.MILLISECONDS.toHours(date2.getTime() - date1.getTime()) >= 24 && TimeUnit.MILLISECONDS.toHours(date2.getTime() - date1.getTime()) < 48)
            difference = "yesterday";
        else if (TimeUnit.MILLISECONDS.toHours(date2.getTime() - date1.getTime()) >= 48) {
            difference = TimeUnit.MILLISECONDS.toHours(date2.getTime() - date1.getTime()) / 24 + " days ago";

        }

        return difference;
    }
}
