/*
 * Binds a profile's posts into a RecyclerView, where a null entry in the fragment's posts list
 * stands for a loading row. Each post row shows the author, a short relative age, and content
 * chosen by message type: text with clickable spans, a photo, or a video with a cached thumbnail
 * and audio. Each row also has a like toggle and reply and forward actions. The adapter reads and
 * changes the fragment's posts list directly and adds its own scroll listener to the fragment's
 * RecyclerView. That listener asks an OnLoadMoreListener for the next page and then stays quiet
 * until setLoaded is called. Taps lead to PostActivity, a preview dialog, a chat, another profile
 * or an external URL.
 */
package in.ellaria.activitys.profile.postsAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.iwgang.simplifyspan.other.OnClickableSpanListener;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.VeemPreviewDialogBox;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.postActivity.PostActivity;
import in.ellaria.activitys.profile.LoadingViewHolder;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.profile.OnLoadMoreListener;
import in.ellaria.activitys.profile.fragments.PostsProfileFragment;
import in.ellaria.database.Status;
import in.ellaria.im.AsyncForwardMessage;
import in.ellaria.im.AsyncLike;
import in.ellaria.model.PrivateMessage;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadAudio;
import in.ellaria.network.asyncTaskRequests.AsyncTrackUrlScript;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.hashtagsUtils.ClickableString;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Receives taps on the spans that ClickableString adds to text posts, through onClick(TextView,
 * String).
 */
public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnClickableSpanListener {
    private PostsProfileFragment fragment;
    private SimpleDateFormat simpleDateFormat;
    /**
     * Row kinds returned by getItemViewType. They are separate from the message content types
     * declared below, which are compared with PrivateMessage.getType.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private final String serverUrl = "https://app.sample-api.example/deploy/2.7/cmd/";
    private final String photoCMD = "photo.php?n=";
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * Set by the scroll listener when it asks for a page and cleared only by setLoaded, so
     * onLoadMore fires once per page.
     */
    private boolean isLoading;
    /**
     * How many rows before the end of the list the next page is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Copied from the hosting NewProfileActivity and used to size every decoded image.
     */
    private int screenWidth;

    private static final int TYPE_MESSAGE = 1;
    private static final int TYPE_VEEM = 2;
    public static final int TYPE_JSON = 3;
    private static final int TYPE_PHOTO = 4;
    private static final int TYPE_INVISIBLE = 100;

    /**
     * The fragment's activity must be a NewProfileActivity, and its recyclerView must already have
     * a LinearLayoutManager, or the casts throw ClassCastException. Each adapter built here adds
     * another scroll listener to that RecyclerView.
     */
    public PostAdapter(PostsProfileFragment fragment) {
        this.fragment = fragment;
        screenWidth = ((NewProfileActivity) this.fragment.getActivity()).screenWidth;
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.fragment.recyclerView.getLayoutManager();
        this.fragment.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // With a threshold of 5 and 20 rows, last visible position 15 gives 20 <= 20, so a
                // page is requested; position 14 gives 20 <= 19 and nothing happens. isLoading is
                // set even when no listener is registered, so later scrolls stay quiet until
                // setLoaded.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // End has been reached
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }

                    isLoading = true;
                }
            }

        });
        // One formatter serves every row. setPostDate sets its zone to UTC before each parse, so
        // server dates are read as UTC.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading footer. Any other entry is a post row, whatever its
        // content type.
        return fragment.posts.get(position) == null  ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns only these two kinds, so the null start is always replaced
        // before it is returned.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_post, parent, false);
            viewHolder = new PostViewHolder(view,screenWidth);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_loading, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PostViewHolder) {
            final PrivateMessage message = fragment.posts.get(position);
            final PostViewHolder postViewHolder = (PostViewHolder) holder;
            postViewHolder.userName.setText(message.getName());
            // The avatar is decoded at a fifth of the screen width on each side, e.g. 216 by 216
            // pixels on a 1080 pixel wide screen.
            ImageLoadHelper.loadLinkImageWithResize(postViewHolder.userImage, message.getPhotoLink(), (int) (screenWidth * 0.2), (int) (screenWidth * 0.2));
            setPostDate(postViewHolder.date, message.getDate());
            // Each helper sets the visibility and listeners of the views it owns, because the
            // holder may still show a recycled post.
            setupPostBindByType(postViewHolder, message);
            setupLikes(postViewHolder, message);
            setupReplyForward(postViewHolder, message);
            postViewHolder.postParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps while offline do nothing.
                    if (Utils.isOnline(fragment.getActivity())) {
                        openPost(message);
                    }
                }
            });

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound before posts exist.
        return fragment.posts == null ? 0 : fragment.posts.size();
    }

    /**
     * Must be called once a requested page has been added, or the scroll listener never asks
     * again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    private void openPost(PrivateMessage message) {
        Intent intent = new Intent(fragment.getActivity(), PostActivity.class);
        // PostActivity receives only the generic message ID, under the key messageId.
        intent.putExtra("messageId", message.getGenericMessageID());
        fragment.getActivity().startActivity(intent);
    }

    private void setPostDate(TextView textView, String date) {
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date postDate;
        try {
            postDate = simpleDateFormat.parse(date);
            Date currentDate = new Date();
            // The age in whole minutes picks the text. 30 seconds, or a date in the future, gives
            // Just now, and 45 minutes gives 45m. 90 minutes gives 1h, and 24 hours 59 minutes
            // still gives 24h because toHours truncates. 25 hours or more leaves the field empty.
            if (TimeUnit.MILLISECONDS.toMinutes(currentDate.getTime() - postDate.getTime()) < 1) {
                textView.setText("Just now");
            } else if (TimeUnit.MILLISECONDS.toMinutes(currentDate.getTime() - postDate.getTime()) < 60) {
                textView.setText(TimeUnit.MILLISECONDS.toMinutes(currentDate.getTime() - postDate.getTime()) + "m");
            } else if (TimeUnit.MILLISECONDS.toHours(currentDate.getTime() - postDate.getTime()) <= 24) {
                textView.setText(TimeUnit.MILLISECONDS.toHours(currentDate.getTime() - postDate.getTime()) + "h");
            } else {
                textView.setText("");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void setupLikes(final PostViewHolder postViewHolder, final PrivateMessage message) {
        Utils.Log("likessss", message.getLikes() + " " + message.getGenericMessageID() + "isLiked " + String.valueOf(message.isLiked()));
        // A count of zero shows no number rather than 0.
        if (message.getLikes() > 0) {
            postViewHolder.likesCounter.setText(message.getLikes() + "");
        } else {
            postViewHolder.likesCounter.setText("");
        }
        if (message.isLiked()) {
            postViewHolder.actionLike.setImageURI(Uri.parse("res:///" + R.drawable.like_red));
            postViewHolder.likesCounter.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.like_color));
        } else {
            postViewHolder.actionLike.setImageURI(Uri.parse("res:///" + R.drawable.like_gray));
            postViewHolder.likesCounter.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.gray_buttons));
        }
        View.OnClickListener likeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline(fragment.getActivity())) {
                    // The message is changed first and then sent by AsyncLike with its ID and the
                    // new state as a string. The row therefore updates without waiting for the
                    // server. Unliking never lowers a count below zero.
                    if (message.isLiked()) {
                        int likes = message.getLikes();
                        if (likes > 0) {
                            likes--;
                        }
                        message.setLikes(likes);
                        message.setIsLiked(false);
                        AsyncLike task = new AsyncLike(message, (Context) fragment.getActivity());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(message.getGenericMessageID()), "false"});
                    } else {
                        int likes = message.getLikes();
                        likes++;
                        message.setLikes(likes);
                        message.setIsLiked(true);
                        AsyncLike task = new AsyncLike(message, (Context) fragment.getActivity());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(message.getGenericMessageID()), "true"});

                    }
                    // Rebinds every row, which redraws this row's icon and counter from the
                    // changed message.
                    notifyDataSetChanged();
                }

            }
        };

        // The icon and its parent share one listener, so a tap on either toggles once.
        postViewHolder.actionLike.setOnClickListener(likeClick);
        postViewHolder.likeParent.setOnClickListener(likeClick);
    }

    private void setupReplyForward(final PostViewHolder postViewHolder, final PrivateMessage message) {
        // Read from the hosting NewProfileActivity on each bind. On the user's own profile the
        // four reply and forward views are hidden and get no listener.
        final boolean isMe = ((NewProfileActivity) fragment.getActivity()).isMe();
        View.OnClickListener replyForwardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves four views and tells them apart by ID; an action's parent
                // and its icon behave the same.
                switch (v.getId()) {
                    case R.id.forward_parent:
                    case R.id.forward:
                        if (Utils.isOnline(fragment.getActivity())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    fragment.getActivity());
                            builder.setPositiveButton("share", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming marks the message as forwarded locally and runs
                                    // AsyncForwardMessage with no arguments. It then redraws all
                                    // rows and posts an app-wide notice naming the author.
                                    message.setDidIforwardThisMessage();
                                    AsyncForwardMessage task = new AsyncForwardMessage(message, fragment.getActivity());
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                                    notifyDataSetChanged();
                                    EllariaApplication
                                            .getInstance().notifyMessage(
                                            message.getUserName()
                                                    + " message was shared");
                                }
                            });

                            // The dialog body is inflated from formatted_alert_title, and only its
                            // message view gets the Roboto Light typeface.
                            View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.formatted_alert_title, null);

                            TextView mtitle = (TextView) view.findViewById(R.id.message);
                            mtitle.setTypeface(ApplicationProperties.fontRobotoLight);

                            builder.setView(view);

                            final AlertDialog alertDialog = builder.create();


                            alertDialog.show();
                        }
                        break;

                    case R.id.reply_parent:
                    case R.id.reply:
                        // Type 1 is TYPE_MESSAGE. Text posts open the chat with their content
                        // quoted, and every other type opens a plain chat with the author.
                        if (message.getType() == 1) {
                            ActionHelper.openPrivateChatWithQuote((BaseActivity) fragment.getActivity(), message.getUserName(), message.getSourceUserId(), -1, message.getChatRoomType(), message.getContent());
                        } else {
                            ActionHelper.openPrivateChat(fragment.getActivity(), message.getUserName(), message.getSourceUserId(), -1, message.getChatRoomType());
                        }

                        // The chat opening is logged with the source PROFILE, whichever branch
                        // ran.
                        FbEvents.openChat("PROFILE");
                        break;
                }
            }
        };


        if (isMe) {
            postViewHolder.replyParent.setVisibility(View.GONE);
            postViewHolder.forwardParent.setVisibility(View.GONE);
            postViewHolder.actionReply.setVisibility(View.GONE);
            postViewHolder.actionForward.setVisibility(View.GONE);
        } else {
            postViewHolder.replyParent.setOnClickListener(replyForwardListener);
            postViewHolder.forwardParent.setOnClickListener(replyForwardListener);
            postViewHolder.actionReply.setOnClickListener(replyForwardListener);
            postViewHolder.actionForward.setOnClickListener(replyForwardListener);
        }
    }

    /**
     * Takes an adapter position, which callers read from the holder at tap time; the message is
     * then looked up again in posts.
     */
    private void openVeemPlayer(int position) {
        try {
            VeemPreviewDialogBox veemPreviewDialogBox = new VeemPreviewDialogBox();
            Bundle bundle = new Bundle();
            bundle.putString("veemID", fragment.posts.get(position).getContent());
            // Only photo and video posts set a type, so for any other type the bundle carries no
            // type key.
            if (fragment.posts.get(position).getType() == TYPE_PHOTO) {
                bundle.putInt("type", TYPE_PHOTO);
            } else {
                if (fragment.posts.get(position).getType() == TYPE_VEEM) {
                    bundle.putInt("type", TYPE_VEEM);
                }
            }


            // Public posts also pass the author's name and ID so the preview shows them as a cast.
            if (Status.isPublic(fragment.posts.get(position).getStatus())) {
                bundle.putBoolean("fromEllariaCast", true);
                bundle.putString("caster_name", fragment.posts.get(position).getUserName());
                bundle.putString("caster_id", String.valueOf(fragment.posts.get(position).getSourceUserId()));
            }

            veemPreviewDialogBox.setArguments(bundle);
            // The dialog is shown only while the fragment has an activity. Showing it after state
            // is saved, or on a window that is gone, throws; that exception is caught below and
            // only printed.
            if (fragment.getActivity() != null) {
                veemPreviewDialogBox.show(fragment.getActivity().getSupportFragmentManager(),
                        "");
            }
        } catch (IllegalStateException | WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any other type, such as TYPE_INVISIBLE, binds no content, so the row keeps the content views
     * a recycled holder last showed.
     */
    private void setupPostBindByType(final PostViewHolder postViewHolder, PrivateMessage message) {
        switch (message.getType()) {
            case TYPE_MESSAGE:
                setupMessageType(postViewHolder, message);
                break;
            case TYPE_VEEM:
                setupVeemType(postViewHolder, message);
                break;
            case TYPE_JSON:
                setupJsonType(postViewHolder, message);
                break;
            case TYPE_PHOTO:
                setupPhotoType(postViewHolder, message);
                break;
        }
    }

    private void setupMessageType(PostViewHolder postViewHolder, PrivateMessage message) {
        postViewHolder.message.setVisibility(View.VISIBLE);
        postViewHolder.veemImg.setVisibility(View.GONE);
        postViewHolder.veemPlayer.setVisibility(View.GONE);
        postViewHolder.sticker.setVisibility(View.GONE);
        postViewHolder.message.setText(message.getContent());
        // Hashtags, mentions and links in the text become spans whose taps come back to
        // onClick(TextView, String).
        ClickableString.setClickableString(postViewHolder.message, fragment.getContext(), this);
    }

    private void setupPhotoType(PostViewHolder postViewHolder, PrivateMessage message) {
        postViewHolder.message.setVisibility(View.GONE);
        postViewHolder.veemImg.setVisibility(View.VISIBLE);
        postViewHolder.veemPlayer.setVisibility(View.GONE);
        postViewHolder.sticker.setVisibility(View.GONE);
        postViewHolder.veemPlayer.setImageURI(Uri.parse("res:///" + R.drawable.ic_play_video));
        postViewHolder.veemPlayer.bringToFront();
        // The photo URL ends in the post content and the author's ID; e.g. content abc from user
        // 42 ends in photo.php?n=abc&uid=42.
        String url = serverUrl + photoCMD + message.getContent() + "&uid=" + message.getSourceUserId();
        Uri uri = Uri.parse(url);
        // Decoded at 83% by 50% of the screen width, e.g. 896 by 540 pixels on a 1080 pixel
        // screen.
        ImageLoadHelper.loadLinkImageWithResize(postViewHolder.veemImg, url, (int) (screenWidth * 0.83), (int) (screenWidth * 0.5));
        // The position is read from the holder when tapped, so it stays right after rows above are
        // added or removed.
        postViewHolder.veemImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVeemPlayer(postViewHolder.getLayoutPosition());
            }
        });
    }

    private void setupVeemType(PostViewHolder postViewHolder, final PrivateMessage message) {
        postViewHolder.message.setVisibility(View.GONE);
        // For stickers, nothing is bound: the text and the images that a recycled row last showed
        // are hidden.
        if (!message.isSticker()) {
            postViewHolder.actionsParent.setVisibility(View.VISIBLE);
            // A thumbnail saved as the content name plus .jpg in the image storage directory is
            // shown from disk when it exists. In that case the matching .mp3 is downloaded only if
            // it is not yet in the audio directory.
            File mediaFile = new File(Utils.getImageStorgeDir(fragment.getActivity()) + File.separator + message.getContent() + ".jpg");
            boolean isPng = false;
            postViewHolder.veemImg.setVisibility(View.VISIBLE);
            postViewHolder.veemPlayer.setVisibility(View.VISIBLE);
            postViewHolder.sticker.setVisibility(View.GONE);
            postViewHolder.veemPlayer.setImageURI(Uri.parse("res:///" + R.drawable.ic_play_video));
            postViewHolder.veemPlayer.bringToFront();
            if (mediaFile.exists()) {
                Uri uriSticker = Uri.fromFile(mediaFile);
                if (isPng) {
                    postViewHolder.sticker.setImageURI(uriSticker);
                } else {
                    postViewHolder.veemImg.setImageURI(uriSticker);
                }

                File file = new File(Utils.getAudioStorgeDir(fragment.getActivity()).getPath() + File.separator + message.getContent() + ".mp3");
                if (!file.exists()) {
                    AsyncDownloadAudio asyncDownloadAudio = new AsyncDownloadAudio(fragment.getActivity(), message.getContent());
                    asyncDownloadAudio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            } else {
                // With no local thumbnail, the image comes from the photo URL with the current
                // user's ID as uid and is resized as in a photo post. The audio download then
                // starts whether or not the mp3 already exists.
                String url = (serverUrl + photoCMD + message.getContent() + "&uid=" + UserInstance.getInstance().getmUserId());
                File mediaCacheFile = new File(Utils.getStickersCacheDir(fragment.getActivity()) + File.separator + message.getContent() + "_small.png");
                Uri doesNotExistFile = Uri.parse(url);
                if (isPng && mediaCacheFile.exists()) {
                    if (isPng) {
                        Uri uri = Uri.fromFile(mediaCacheFile);
                        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(fragment.getActivity().getResources())
                                .setProgressBarImage(null)
                                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                .build();
                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setLowResImageRequest(ImageRequest.fromUri(uri))
                                .setImageRequest(ImageRequest.fromUri(doesNotExistFile))
                                .setOldController(postViewHolder.sticker.getController())
                                .build();

                        postViewHolder.sticker.setHierarchy(hierarchy);
                        postViewHolder.sticker.setController(controller);
                    } else {
                        Uri uri = Uri.fromFile(mediaCacheFile);
                        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(fragment.getActivity().getResources())
                                .setProgressBarImage(null)
                                .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                                .build();
                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setLowResImageRequest(ImageRequest.fromUri(uri))
                                .setImageRequest(ImageRequest.fromUri(doesNotExistFile))
                                .setOldController(postViewHolder.veemImg.getController())
                                .build();
                        postViewHolder.veemImg.setHierarchy(hierarchy);
                        postViewHolder.veemImg.setController(controller);
                    }

                } else if (isPng) {
                    postViewHolder.sticker.setImageURI(doesNotExistFile);
                } else {
                    ImageLoadHelper.loadLinkImageWithResize(postViewHolder.veemImg, url, (int) (screenWidth * 0.83), (int) (screenWidth * 0.5));
                }
                AsyncDownloadAudio asyncDownloadAudio = new AsyncDownloadAudio(fragment.getActivity(), message.getContent());
                asyncDownloadAudio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }

            // Tapping the thumbnail opens the preview dialog for the row's current position.
            postViewHolder.veemImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVeemPlayer(postViewHolder.getLayoutPosition());
                }
            });
        } else {
            postViewHolder.veemImg.setVisibility(View.GONE);
            postViewHolder.veemPlayer.setVisibility(View.GONE);
            postViewHolder.sticker.setVisibility(View.GONE);
        }
    }

    // JSON posts are not displayed. PostsProfileFragment.newPosts already leaves them out of the
    // list, so no bind reaches this drop.
    private void setupJsonType(final PostViewHolder postViewHolder, PrivateMessage message) {
        fragment.posts.remove(message);
    }

    /**
     * Receives span taps from text posts and dispatches on the first character of the tapped text.
     */
    @Override
    public void onClick(TextView tv, String clickedString) {
        if (clickedString != null) {
            // A mention such as @anna:hi is cut to anna, the text after @ up to the first colon.
            // That profile is then opened by name.
            if (clickedString.startsWith("@")) {
                String name = clickedString.substring(1, clickedString.length());

                if (name.contains(":")) {
                    int index = name.indexOf(":");
                    name = name.substring(0, index);
                }

                Intent intent = new Intent(fragment.getActivity(), NewProfileActivity.class);
                intent.putExtra("userID", -2L);
                intent.putExtra("userName", name);
                fragment.getActivity().startActivity(intent);

            } else if (clickedString.startsWith("#")) {
                // Hashtag taps are ignored.
                return;
            } else if (Patterns.WEB_URL.matcher(clickedString.trim()).matches()) {
                // The row is found by climbing three parents from the text view, which relies on
                // the nesting in item_post. The adapter position of that view identifies the post
                // whose ID is tracked.
                int pos = fragment.recyclerView.getChildAdapterPosition((View) tv.getParent().getParent().getParent());
                openUriAction(clickedString, pos);
            }
        }

    }

    /**
     * Starts AsyncTrackUrlScript with the post's server message ID and the URL, then opens the URL
     * through BaseActivity.openUrl. If the position is not a valid index, List.get throws before
     * anything starts. If the activity is not a BaseActivity, the cast fails after tracking has
     * begun. In both cases the exception is printed and the URL is not opened.
     */
    public void openUriAction(final String action, final int position) {
        try {
            AsyncTrackUrlScript task = new AsyncTrackUrlScript();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(fragment.posts.get(position).getServerMessageId()), action});
            ((BaseActivity) fragment.getActivity()).openUrl(action);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
    }
}
