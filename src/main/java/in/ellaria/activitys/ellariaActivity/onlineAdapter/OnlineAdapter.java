/*
 * Binds online-user rows and separator rows from the fragment's userOnlineList and lets the user
 * open a chat or send a quick "Hi". The type of each UserOnline picks the holder class created in
 * onCreateViewHolder. A user row's action button shows CHAT or SAY HI depending on
 * DatabaseManager's 30-minute check for that user. Sending "Hi" builds an outgoing PrivateMessage
 * and stores it through DB_AddOutgoingMessageToDB, passing this adapter as the DatabaseCallbacks.
 * When addMessageToDBDone reports a stored type 1 message marked for the server, it starts
 * AsyncSendMessage. Opening a chat also calls the fragment's onStop to halt polling.
 */
package in.ellaria.activitys.ellariaActivity.onlineAdapter;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.appevents.AppEventsLogger;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.ellariaActivity.fragments.OnlineUsersFragment;
import in.ellaria.database.DB_AddOutgoingMessageToDB;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.Status;
import in.ellaria.im.AsyncSendMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserOnline;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class OnlineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DatabaseCallbacks {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int USER = 1;
    private final int SEPARATOR = 2;
    /**
     * Each string is both the button label and its tag; the click handler branches on the tag, so
     * label and tag must change together.
     */
    private final String CHAT = "CHAT";
    private final String SAY_HI = "SAY HI";
    private OnlineUsersFragment fragment;
    private int screenWidth;

    public OnlineAdapter(OnlineUsersFragment fragment) {
        this.fragment = fragment;
        // Screen width is read once. The fragment must already be attached to a EllariaActivity,
        // which holds when the adapter is built in onCreateView.
        screenWidth = ((EllariaActivity) this.fragment.getActivity()).getScreenWidthPx();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder viewHolder = null;
        View v;
        // Any type other than SEPARATOR, USER included, gets a user row.
        switch (i) {
            case SEPARATOR:
                v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_online_seperator, viewGroup, false);
                viewHolder = new SeperatorViewHolder(v, screenWidth);
                break;
            default:
                v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_online_user, viewGroup, false);
                viewHolder = new OnlineViewHolder(v, screenWidth);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof OnlineViewHolder) {
            // Reads the fragment's list by position, so the list must not change size between
            // getItemCount and binding without a notify.
            final UserOnline user = fragment.userOnlineList.get(i);
            final OnlineViewHolder onlineViewHolder = (OnlineViewHolder) viewHolder;

            EllariaActivity activity = (EllariaActivity) fragment.getActivity();

            // On HDPI NORMAL screens the avatar is fixed at 45 dp, overriding the 17%-of-width
            // size set in OnlineViewHolder.
            if (activity.getDpiName().equals("HDPI")
                    && activity.getSizeName().equals("NORMAL")) {
                onlineViewHolder.image.getLayoutParams().height = (int) ViewUtils.convertDpToPixel(45, "userImage");
                onlineViewHolder.image.getLayoutParams().width = (int) ViewUtils.convertDpToPixel(45, "userImage");
                Utils.Log("densityDpi", "YES");
            } else {
                Utils.Log("densityDpi", "NO");
            }


            Uri profileUri = Uri.parse(Utils.readPhotoLink("" + user.getUserID(), ApplicationProperties.ProfilePhotoUrlHQ + user.getUserID()));
            // Requests the image resized to 15% of screen width on both sides, e.g. 162 px square
            // on a 1080 px screen.
            ImageLoadHelper.loadUriImageWithResize(onlineViewHolder.image, profileUri, (int) (screenWidth * 0.15), (int) (screenWidth * 0.15));
            onlineViewHolder.name.setText(user.getPreferredName());
            onlineViewHolder.line.setText(user.getLine());

            onlineViewHolder.rlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionHelper.openPrivateChat(fragment.getActivity(), user.getPreferredName(), user.getUserID(), -1, -1);
                    FbEvents.openChat("PROFILE_POPUP");
                    // Calling onStop directly marks the fragment busy and clears its handler, so
                    // polling stops while the chat is open.
                    fragment.onStop();
                }
            });

            boolean lastMessageOld30Minutes;
            try {
                // A null pointer failure during the lookup counts as older than 30 minutes, which
                // gives the CHAT button.
                lastMessageOld30Minutes = DatabaseManager.getInstance(EllariaApplication.getAppContext())
                        .isLastMessageOld30Minutes(user.getUserID() + "");
            } catch (NullPointerException e) {
                lastMessageOld30Minutes = true;
                e.printStackTrace();
            }

            // A true result shows the green CHAT button; false shows the accent SAY HI button.
            if (lastMessageOld30Minutes) {
                onlineViewHolder.btnAction.setText(CHAT);
                onlineViewHolder.btnAction.setTag(CHAT);
                onlineViewHolder.btnAction.setBackgroundResource(R.drawable.border_green);
                onlineViewHolder.btnAction.setTextColor(Color.parseColor("#ABB8C2"));
            } else {
                onlineViewHolder.btnAction.setText(SAY_HI);
                onlineViewHolder.btnAction.setTag(SAY_HI);
                onlineViewHolder.btnAction.setBackgroundResource(R.drawable.border_accent);
                onlineViewHolder.btnAction.setTextColor(Color.WHITE);
            }

            // Built once per bind so the click handler only has to show it.
            final Snackbar mSnackBar = ViewUtils.getSnackbar(((EllariaActivity) fragment.getActivity()).getCoordinatorLayout(), "You just sent “Hi” to " + user.getPreferredName(), Snackbar.LENGTH_LONG);

            onlineViewHolder.btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag, not the label text, decides whether the tap sends "Hi" or opens the
                    // chat.
                    if (v.getTag().equals(SAY_HI)) {
                        // send hi
                        ((Button) v).setText(CHAT);
                        v.setTag(CHAT);
                        onlineViewHolder.btnAction.setBackgroundResource(R.drawable.border_green);
                        onlineViewHolder.btnAction.setTextColor(Color.parseColor("#ABB8C2"));
                        mSnackBar.show();
                        sendUserMessage("Hi", user.getUserID(), user.getUserName());

                        AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());
                        Bundle params = new Bundle();
                        params.putString("TYPE", "HI_ONLINE");
                        logger.logEvent("SENT_MESSAGE", params);

                        // Rebinds every row, which reruns the 30-minute database check for each
                        // user.
                        notifyDataSetChanged();
                    } else {
                        ActionHelper.openPrivateChat(fragment.getActivity(), user.getPreferredName(), user.getUserID(), -1, -1);
                        FbEvents.openChat("PROFILE_POPUP");
                        fragment.onStop();
                    }
                }
            });
        } else if (viewHolder instanceof SeperatorViewHolder) {
            // Separator rows reuse UserOnline, with getPreferredName holding the heading text.
            final UserOnline user = fragment.userOnlineList.get(i);
            SeperatorViewHolder seperatorViewHolder = (SeperatorViewHolder) viewHolder;
            seperatorViewHolder.text.setText(user.getPreferredName());
        }
    }

    @Override
    public int getItemCount() {
        return fragment.userOnlineList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only TYPE_SEPERATOR maps to SEPARATOR; every other type renders as a user row.
        return (fragment.userOnlineList.get(position).getType() == UserOnline.TYPE_SEPERATOR) ? SEPARATOR : USER;
    }

    /**
     * Trims the text and drops null or blank input; e.g. "  Hi " goes on as "Hi" with type 1,
     * toServer true and status 0.
     */
    public void sendUserMessage(final String msg, final long userId, final String userName) {
        if (msg != null) {
            String m = msg.trim();
            if (!m.equals("")) {
                String normalMessage = null;
                try {
                    // UTF-8 is a charset every Java platform must support, so the catch is not
                    // expected to run.
                    byte[] bytes = m.getBytes("UTF-8");
                    normalMessage = new String(bytes, "UTF-8");
                    sendUserMessage(normalMessage, 1, true, 0, userId, userName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stamps, flags and stores one outgoing message; any server send starts later, in
     * addMessageToDBDone.
     */
    public void sendUserMessage(String content, int type, boolean toServer, int status, long userId, String userName) {
        Calendar c = Calendar.getInstance();
        // Locale.US keeps the digits ASCII, and the time is written in GMT, e.g. 14:05 local time
        // at UTC+2 is stored as 12:05:00.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateAsGmt = df.format(c.getTime());

        // need to add sending status
        status = status | Status.SENDING.flag;
        // The sender id comes from UserInstance and is parsed as a long; a non-numeric id throws
        // NumberFormatException.
        PrivateMessage privateMessage = new PrivateMessage(1l,
                Long.parseLong(UserInstance.getInstance().getmUserId()), userId, UserInstance
                .getInstance().getmUsername(),
                type, status, false, content, dateAsGmt, -1);
        // Stored on the DB serial executor, with this adapter given as the callback target.
        new DB_AddOutgoingMessageToDB(EllariaApplication.getAppContext(), userName, this, toServer)
                .executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR, privateMessage);
    }

    /**
     * This callback and the next two belong to DatabaseCallbacks; the adapter reacts only to
     * addMessageToDBDone.
     */
    @Override
    public void loadMessagesDone(boolean finished, ArrayList<PrivateMessage> privateMessagesArrayList, int threadType) {
        // no action needed
    }

    @Override
    public void newMessagesArrived(boolean finished, ArrayList<PrivateMessage> privateMessagesArrayList) {
        // no action needed
    }

    @Override
    public void messageSendResponse(boolean succeed, PrivateMessage messageRow) {
        // no action needed
    }

    @Override
    public void addMessageToDBDone(boolean isDone, PrivateMessage messageRow, boolean sendToServer) {
        // Nothing is sent if storing failed or the message was local only, and only type 1 starts
        // a send; other types are ignored.
        if (isDone && sendToServer) {
            switch (messageRow.getType()) {
                case 1:
                    AsyncSendMessage asyncSendMessage = new AsyncSendMessage(this, EllariaApplication.getAppContext());
                    asyncSendMessage.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, messageRow);
                    break;
            }
        }
    }



}
