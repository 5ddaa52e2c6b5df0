/*
 * Drives the main feed list: a RecyclerView adapter whose backing userList starts with a header
 * row holding a content-creation pager, followed by one row per conversation thread, with null
 * entries drawn as loading rows. The fragment pushes fresh threads through updateDataSource, which
 * compares them with the shown rows, drops hidden and duplicate messages, rebuilds the list and
 * may start a background fetch of public message info. Binding sends each content row through
 * setupContentByType to a per-message-type setup that toggles shared views and loads images with
 * Fresco, while sticker sounds play on a shared MediaPlayer. Clicks on rows, quick-reply buttons
 * and the like, forward, follow and reply actions find their row by walking up the view tree, then
 * edit userList, start async database or network tasks and call notifyDataSetChanged. The scroll
 * listener asks for more data near the end of the list until setLoaded clears isLoading.
 */
package in.ellaria.activitys.ellariaActivity.feedAdapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.profile.LoadingViewHolder;
import in.ellaria.activitys.profile.OnLoadMoreListener;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.ellariaActivity.fragments.MainFeedFragment;
import in.ellaria.adapters.CreateContentPagerAdapter;
import in.ellaria.database.DB_AddChatRooms;
import in.ellaria.database.DB_DismissAllMessages;
import in.ellaria.database.DB_RemoveMessage;
import in.ellaria.database.DB_SetFavoriteThread;
import in.ellaria.database.DB_UpdateMessagesStatus;
import in.ellaria.database.MessageDatabaseIDStatus;
import in.ellaria.database.Status;
import in.ellaria.im.AsyncForwardMessage;
import in.ellaria.im.AsyncGetPublicMessagesInfo;
import in.ellaria.im.AsyncLike;
import in.ellaria.model.AutoReply;
import in.ellaria.model.HandShake;
import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;
import in.ellaria.model.UserWithRoomType;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadAudio;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.stickers.StickersResponse;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;
import in.ellaria.utils.tips.TipsHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Implements the click, long-click and MediaPlayer prepared and completion callbacks itself, so
 * one instance serves every row view and the shared player.
 */
@SuppressWarnings("FieldCanBeLocal")
public class FeedFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private final String TAG = "FeedFragmentAdapter";
	/**
	 * Message types, compared with getLastMessage().getType(); they choose the per-type setup in
	 * setupContentByType and decide which threads updateDataSource keeps.
	 */
	private final int TYPE_MESSAGE = 1;
	private final int TYPE_VEEM = 2;
	private final int TYPE_JSON = 3;
	private final int TYPE_PHOTO = 4;
	/**
	 * Messages of this type are never added to the list by updateDataSource.
	 */
	private final int TYPE_INVISIBLE = 100;
	/**
	 * Row view types stored on each UserThread with setVIEW_TYPE and returned by getItemViewType;
	 * they live in a separate number space from the message types.
	 */
	static final int HEADER = 0;
	static final int CONTENT = 1;
	/**
	 * Base address joined with a command path and a message's content to fetch photo and audio
	 * files in setupVeemType, setupPhotoType, setImageUri and playAudio.
	 */
	private final String serverUrl = "https://api.example/deploy/2.7/cmd/";
	private final String photoCMD = "photo.php?n=";
	private EllariaActivity ellariaActivity;
	/**
	 * Screen width in pixels; almost every size in this adapter is a fraction of it.
	 */
	private int screenWidth;
	/**
	 * Backing list: index 0 is the header row, null entries render as loading rows, and the rest
	 * are content rows that updateDataSource marked CONTENT.
	 */
	public ArrayList<UserThread> userList;
	private RecyclerView recyclerView;
	private MainFeedFragment mainFeedFragment;
	/**
	 * Checked before handling clicks and long clicks; set to false in the constructor.
	 */
	private boolean isBusy;
	/**
	 * Shared by setupDate and getDateDifference; getDateDifference switches its time zone to UTC,
	 * which then stays in effect for every later parse.
	 */
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Application-wide player fetched in the constructor; this adapter becomes its prepared and
	 * completion listener.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Load more is requested once the last visible row is within this many rows of the end of the
	 * list.
	 */
	private int visibleThreshold = 5;
	/**
	 * Refreshed on every scroll event; firstVisibleItem is reused when scrolling settles to place
	 * the reply tip.
	 */
	private int lastVisibleItem, totalItemCount, firstVisibleItem;
	/**
	 * isLoading blocks further load-more requests until setLoaded clears it. showNewPosts turns
	 * true on any scroll state change and false when the go-up button is pressed.
	 */
	public boolean isLoading, showNewPosts = false;
	private OnLoadMoreListener loadMoreListener;
	/**
	 * View type for null list entries; it is compared only with view types, so sharing the value 4
	 * with TYPE_PHOTO does not mix the two.
	 */
	private static final int LOADING = 4;
	/**
	 * Together these gate the public message info request in updateDataSource; firstLoad is set
	 * true in the constructor and otherwise changed only through setFirstLoad.
	 */
	private boolean firstLoad;
	private boolean forceRefreshMessagesInfo;
	/**
	 * Created by the first header view holder; later header holders attach this same instance
	 * instead of building a new one.
	 */
	public CreateContentPagerAdapter createContentPagerAdapter;

	/**
	 * Wires the shared player, the go-up button and the scroll listener, then seeds the list with
	 * the header row so position 0 is the pager before any data arrives. The RecyclerView must
	 * already have a LinearLayoutManager, since it is cast here and queried on every scroll event.
	 */
	@SuppressLint("SimpleDateFormat")
	public FeedFragmentAdapter(EllariaActivity activity, int width, RecyclerView recyclerView, final MainFeedFragment mainFeedFragment) {
		ellariaActivity = activity;
		screenWidth = width;
		userList = new ArrayList<>();
		this.recyclerView = recyclerView;
		this.mainFeedFragment = mainFeedFragment;
		isBusy = false;
		mediaPlayer = EllariaApplication.getInstance().getMediaPlayer();
		// These setters replace any listeners registered earlier on the shared player.
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Pattern for the thread date strings read by setupDate and getDateDifference.
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
		// Go-up button: reloads the feed, jumps to the top and hides itself; a RuntimeException
		// from the reload is logged so the scroll and hide still happen.
		mainFeedFragment.getBtnGoUp().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewPosts = false;
				try {
					mainFeedFragment.loadFeed(false, false);
					Utils.Log(TAG, "newMsgA load feed");
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				recyclerView.scrollToPosition(0);
				mainFeedFragment.getBtnGoUp().setVisibility(View.GONE);
				mainFeedFragment.isUpVisible = false;
			}
		});
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
				super.onScrolled(recyclerView, dx, dy);
				totalItemCount = linearLayoutManager.getItemCount();
				lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
				firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
				// Example: with 20 items and the last visible row at position 15, 20 <= 15 + 5, so
				// more data is requested. isLoading is set even without a listener and stays set
				// until setLoaded.
				if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
					if (loadMoreListener != null) {
						loadMoreListener.onLoadMore();
					}
					isLoading = true;
				}
				// The scroll direction only feeds debug logs.
				if (dy > 0) {
					Utils.Log(TAG, "scrollFeed: Scrolled Downwards " + dy);
				} else if (dy < 0) {
					Utils.Log(TAG, "scrollFeed: Scrolled Upwards " + dy);
				} else if (dy == 0) {
					Utils.Log(TAG, "scrollFeed :not " + dy);
				} else {
					Utils.Log(TAG, "scrollFeed :No Vertical Scrolled");
				}
			}

			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				Utils.Log(TAG, "scrollFeed recyclerView vertical scroll offset: " + recyclerView.computeVerticalScrollOffset() + " recyclerView new state" + newState);
				switch (newState) {
					// When scrolling stops, the reply tip is shown once: only while feed_tip is
					// set and reply_tip is not, and reply_tip is saved before showing, so later
					// idle events skip it. The tip anchors to the reply action of the row after
					// the first visible one when that row is a feed item; a NullPointerException
					// from a missing view is logged.
					case RecyclerView.SCROLL_STATE_IDLE:
						try {
							if (userList.size() > 1 && Utils.readBooleanFromSettings("feed_tip", false) && !Utils.readBooleanFromSettings("reply_tip", false)) {
								Utils.saveBooleanToSettings("reply_tip", true);
								FbEvents.eventWithoutParams("SCROLL_DOWN");
								recyclerView.stopScroll();
								if (recyclerView.findViewHolderForAdapterPosition(firstVisibleItem + 1) instanceof FeedViewHolder) {
									FeedViewHolder holder = (FeedViewHolder) recyclerView.findViewHolderForAdapterPosition(firstVisibleItem + 1);
									TipsHelper.showHintWithText(1, ellariaActivity, holder.actionReply, null, "Tap to reply and quote.", (ViewGroup) mainFeedFragment.rootView);
								}
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
						break;
				}
				// Any state change, idle included, marks new posts as showable.
				showNewPosts = true;
			}
		});
		// The header is a placeholder thread marked HEADER, which setupContentByType skips when
		// binding.
		UserThread header = new UserThread(0, "", TYPE_JSON);
		header.setVIEW_TYPE(HEADER);
		userList.add(header);
		// The first updateDataSource after construction requests public message info.
		firstLoad = true;
		forceRefreshMessagesInfo = false;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
		loadMoreListener = mOnLoadMoreListener;
	}

	@Override
	public int getItemCount() {
		return userList.size();
	}

	@Override
	public long getItemId(int position) {
		// Null loading rows share the fixed id -15; every other row uses its last message's
		// database id.
		return userList.get(position) == null ? -15 : userList.get(position).getLastMessage().getDataBaseID();
	}

	@Override
	public int getItemViewType(int position) {
		// Null entries are loading rows; otherwise the thread's own view type (HEADER or CONTENT)
		// decides the layout.
		return userList.get(position) == null ? LOADING : userList.get(position).getVIEW_TYPE();
	}

	/**
	 * Builds one of three holders: the feed item layout for every type other than HEADER and
	 * LOADING, the pager header, or a loading spinner. Feed item sizes are fractions of
	 * screenWidth, so a 1080 px screen gives a 540 px tall image, a 432 px square sticker and a
	 * 183 px avatar (1080 × 0.17 = 183.6, truncated).
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
		RecyclerView.ViewHolder viewHolder = null;
		FeedViewHolder feedViewHolder;
		switch (type) {
			// The default branch serves CONTENT and any unmatched type. Listeners are attached
			// once here and find their row at click time from the view hierarchy, so recycled
			// holders need no new listeners.
			default:
				View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.main_feed_item, viewGroup, false);
				viewHolder = feedViewHolder = new FeedViewHolder(v, type);
				// The image box is half the screen width tall and is centred on its middle when
				// cropped.
				feedViewHolder.veemImg.getLayoutParams().height = (int) (screenWidth * 0.5);
				feedViewHolder.veemImg.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.5f));
				RelativeLayout.LayoutParams paramsVeemImg = (RelativeLayout.LayoutParams) feedViewHolder.veemImg.getLayoutParams();
				paramsVeemImg.topMargin = (int) ViewUtils.convertDpToPixel(6, "FeedFragmentAdapter veemImg top margin");
				paramsVeemImg.rightMargin = (int) ViewUtils.convertDpToPixel(6, "FeedFragmentAdapter veemImg right margin");
				feedViewHolder.veemImg.setLayoutParams(paramsVeemImg);
				feedViewHolder.veemPlayer.getLayoutParams().height = (int) (screenWidth * 0.2);
				feedViewHolder.sticker.getLayoutParams().height = (int) (screenWidth * 0.4);
				feedViewHolder.sticker.getLayoutParams().width = (int) (screenWidth * 0.4);
				feedViewHolder.actionButton.getLayoutParams().height = (int) (screenWidth * 0.1);
				feedViewHolder.actionButton.getLayoutParams().width = (int) (screenWidth * 0.1);
				RelativeLayout.LayoutParams paramsActionBtn = (RelativeLayout.LayoutParams) feedViewHolder.actionButton.getLayoutParams();
				paramsActionBtn.rightMargin = (int) ViewUtils.convertDpToPixel(4, "FeedFragmentAdapter actionButton right margin");
				feedViewHolder.actionButton.setLayoutParams(paramsActionBtn);
				feedViewHolder.userImage.getLayoutParams().height = (int) (screenWidth * 0.17);
				feedViewHolder.userImage.getLayoutParams().width = (int) (screenWidth * 0.17);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) feedViewHolder.userImage.getLayoutParams();
				params.leftMargin = (int) ViewUtils.convertDpToPixel(13, "FeedFragmentAdapter userImage left margin");
				params.rightMargin = (int) ViewUtils.convertDpToPixel(18, "FeedFragmentAdapter userImage right margin");
				feedViewHolder.userImage.setLayoutParams(params);
				// Quick-reply buttons are 14% of the width tall, 151 px on a 1080 px screen.
				feedViewHolder.responseButtons[0].getLayoutParams().height = (int) (screenWidth * 0.14);
				feedViewHolder.responseButtons[1].getLayoutParams().height = (int) (screenWidth * 0.14);
				feedViewHolder.responseButtons[2].getLayoutParams().height = (int) (screenWidth * 0.14);
				feedViewHolder.actionLike.getLayoutParams().height = (int) (screenWidth * 0.06);
				feedViewHolder.actionLike.getLayoutParams().width = (int) (screenWidth * 0.06);
				feedViewHolder.actionFollow.getLayoutParams().height = (int) (screenWidth * 0.064);
				feedViewHolder.actionFollow.getLayoutParams().width = (int) (screenWidth * 0.064);
				feedViewHolder.actionForward.getLayoutParams().height = (int) (screenWidth * 0.06);
				feedViewHolder.actionForward.getLayoutParams().width = (int) (screenWidth * 0.06);
				feedViewHolder.actionReply.getLayoutParams().height = (int) (screenWidth * 0.06);
				// The reply action is 4.5 icon widths wide: 1080 × 0.06 × 4.5 = 291.6, truncated
				// to 291 px.
				feedViewHolder.actionReply.getLayoutParams().width = (int) (screenWidth * 0.06 * 4.5);
				feedViewHolder.favorite.getLayoutParams().height = (int) (screenWidth * 0.085);
				feedViewHolder.forwardIcon.getLayoutParams().height = (int) (screenWidth * 0.045);
				feedViewHolder.forwardIcon.getLayoutParams().width = (int) (screenWidth * 0.045);
				feedViewHolder.message.getLayoutParams().width = (int) (screenWidth * 0.57);
				RelativeLayout.LayoutParams paramsMsg = (RelativeLayout.LayoutParams) feedViewHolder.message.getLayoutParams();
				paramsMsg.rightMargin = (int) ViewUtils.convertDpToPixel(39, "FeedFragmentAdapter message right margin");
				feedViewHolder.message.setLayoutParams(paramsMsg);
				// HDPI screens of NORMAL size get smaller action icons, a fixed 42 dp avatar, a
				// reply area 6.8 icon widths wide and tighter margins; the params objects set
				// above are edited and applied again.
				if (ellariaActivity.getDpiName().equals("HDPI") && ellariaActivity.getSizeName().equals("NORMAL")) {
					feedViewHolder.actionLike.getLayoutParams().height = (int) (screenWidth * 0.055);
					feedViewHolder.actionLike.getLayoutParams().width = (int) (screenWidth * 0.055);
					feedViewHolder.actionFollow.getLayoutParams().height = (int) (screenWidth * 0.059);
					feedViewHolder.actionFollow.getLayoutParams().width = (int) (screenWidth * 0.059);
					feedViewHolder.actionForward.getLayoutParams().height = (int) (screenWidth * 0.055);
					feedViewHolder.actionForward.getLayoutParams().width = (int) (screenWidth * 0.055);
					feedViewHolder.actionReply.getLayoutParams().height = (int) (screenWidth * 0.055);
					feedViewHolder.actionReply.getLayoutParams().width = (int) ((screenWidth * 0.06) * 6.8);
					feedViewHolder.userImage.getLayoutParams().height = (int) ViewUtils.convertDpToPixel(42, "FeedFragmentAdapter userImage");
					feedViewHolder.userImage.getLayoutParams().width = (int) ViewUtils.convertDpToPixel(42, "FeedFragmentAdapter userImage");
					paramsMsg.rightMargin = (int) ViewUtils.convertDpToPixel(10, "FeedFragmentAdapter message right margin");
					feedViewHolder.message.setLayoutParams(paramsMsg);
					params.leftMargin = (int) ViewUtils.convertDpToPixel(10, "FeedFragmentAdapter userImage left margin");
					params.rightMargin = (int) ViewUtils.convertDpToPixel(15, "FeedFragmentAdapter userImage right margin");
					feedViewHolder.userImage.setLayoutParams(params);
					Utils.Log(TAG, "densityDpi: YES");
				} else {
					Utils.Log(TAG, "densityDpi: NO");
				}
				// Content views route to this adapter's onClick, which dispatches on the view id.
				feedViewHolder.veemPlayer.setOnClickListener(this);
				feedViewHolder.veemImg.setOnClickListener(this);
				feedViewHolder.sticker.setOnClickListener(this);
				feedViewHolder.message.setOnClickListener(this);
				feedViewHolder.actionButton.setOnClickListener(this);
				feedViewHolder.userImage.setOnClickListener(this);
				feedViewHolder.favorite.setOnClickListener(this);
				feedViewHolder.userName.setOnClickListener(this);
				feedViewHolder.responseButtons[0].setOnClickListener(this);
				feedViewHolder.responseButtons[1].setOnClickListener(this);
				feedViewHolder.responseButtons[2].setOnClickListener(this);
				feedViewHolder.forwardTextView.setOnClickListener(this);
				feedViewHolder.forwardIcon.setOnClickListener(this);
				//action buttons
				feedViewHolder.actionForward.setOnClickListener(getOnActionPress());
				feedViewHolder.actionFollow.setOnClickListener(getOnActionPress());
				feedViewHolder.actionReply.setOnClickListener(getOnActionPress());
				feedViewHolder.actionLike.setOnClickListener(getOnActionPress());
				v.findViewById(R.id.forward_parent).setOnClickListener(getOnActionPress());
				v.findViewById(R.id.reply_parent).setOnClickListener(getOnActionPress());
				v.findViewById(R.id.like_parent).setOnClickListener(getOnActionPress());
				v.findViewById(R.id.follow_parent).setOnClickListener(getOnActionPress());
				feedViewHolder.cvItemFeed.setOnClickListener(this);
				feedViewHolder.itemView.setOnClickListener(this);
				feedViewHolder.userName.setTypeface(ApplicationProperties.fontRobotoMedium);
				feedViewHolder.message.setTypeface(ApplicationProperties.fontRobotoLight);
				feedViewHolder.date.setTypeface(ApplicationProperties.fontRobotoLight);
				feedViewHolder.forwardTextView.setTypeface(ApplicationProperties.fontRobotoLight);
				break;
			// The header holder hosts the creation pager sized to 27% of the width; the pager
			// adapter is created only on first use, then attached again to any new header holder.
			case HEADER:
				View header = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.create_content_pager, viewGroup, false);
				viewHolder = feedViewHolder = new FeedViewHolder(header, type);
				feedViewHolder.pager.getLayoutParams().height = (int) (screenWidth * 0.27);
				if (createContentPagerAdapter == null) {
					createContentPagerAdapter = new CreateContentPagerAdapter(ellariaActivity, screenWidth, feedViewHolder.pager);
				}
				feedViewHolder.pager.setScrollDurationFactor(3);
				feedViewHolder.pager.setOffscreenPageLimit(5);
				feedViewHolder.pager.setAdapter(createContentPagerAdapter);
				createContentPagerAdapter.notifyDataSetChanged();
				break;
			case LOADING:
				// Loading rows inflate with the fragment's activity instead of the parent's
				// context.
				View loadingView = LayoutInflater.from(mainFeedFragment.getActivity()).inflate(R.layout.item_loading, viewGroup, false);
				viewHolder = new LoadingViewHolder(loadingView);
				break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Feed holders, header and content alike, go through setupContentByType; loading holders
		// only spin.
		if (viewHolder instanceof FeedViewHolder) {
			final FeedViewHolder feedViewHolder = (FeedViewHolder) viewHolder;
			setupContentByType(feedViewHolder, position);
		} else if (viewHolder instanceof LoadingViewHolder) {
			LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
			loadingViewHolder.progressBar.setIndeterminate(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Ignored entirely while busy. Each branch maps the clicked view back to its row through a
		// getParent chain up to the RecyclerView child; the number of hops matches how deep that
		// view is nested, and a result below 0 means it is not in an attached row.
		if (!isBusy) {
			switch (v.getId()) {
				case R.id.im_user_image:
					int position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent());
					if (position >= 0) {
						// Tapping your own row opens your profile; otherwise the thread owner's
						// profile opens, forwarded or not.
						if (userList.get(position).isMe()) {
							ActionHelper.openProfile(ellariaActivity, UserInstance.getInstance().getmUserIdLong(), UserInstance.getInstance().getmUsername());
						} else {
							if (userList.get(position).getLastMessage().isForwardedMessage()) {
								ActionHelper.openProfile(ellariaActivity, userList.get(position).getUserId(), userList.get(position).getUserName());
							} else {
								ActionHelper.openProfile(ellariaActivity, userList.get(position).getUserId(), userList.get(position).getUserName());
							}
						}
					}
					break;
				case R.id.im_username:
					position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent());
					if (position >= 0) {
						ActionHelper.openProfile(ellariaActivity, userList.get(position).getUserId(), userList.get(position).getUserName());
					}
					break;
				case R.id.feed_favorite:
					position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent());
					if (position >= 0) {
						// Flips the favourite flag in memory, saves it on a background thread and
						// redraws the whole list.
						userList.get(position).setIsFavorite(!userList.get(position).isFavorite());
						new DB_SetFavoriteThread(ellariaActivity, userList.get(position).isFavorite(), userList.get(position).getThreadID(), 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						notifyDataSetChanged();
					}
					break;
				case R.id.im_img:
				case R.id.im_img_player:
					// The image and play overlay sit three levels below the row, one deeper than
					// the avatar.
					position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());
					if (position >= 0 && ellariaActivity != null) {
						UserThread userThread = userList.get(position);
						ActionHelper.openVeem(ellariaActivity, userThread);
					}
					break;
				case R.id.im_sticker:
					position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());
					if (position >= 0) {
						// Pulses the sticker for 400 ms while its sound starts.
						YoYo.with(Techniques.Pulse).duration(400).playOn(v);
						playAudio(position);
					}
					break;
				case R.id.im_action_button:
				case R.id.im_response_1:
				case R.id.im_response_2:
				case R.id.im_response_3:
					// The tag holds the reply name; a null tag or "invisible" means the button
					// carries no reply. Position -1 is rejected inside sendQuickResponse.
					position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());
					if (v.getTag() != null && !v.getTag().toString().equals("invisible")) {
						sendQuickResponse(v, position);
					}
					break;
				case R.id.im_message:
					position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());
					if (position >= 0) {
						// JSON-type rows do not open a post.
						if (userList.get(position).getLastMessage().getType() != TYPE_JSON) {
							ActionHelper.openPost(ellariaActivity, userList.get(position).getLastMessage().getGenericMessageID());
						}
					}
					break;
				case R.id.feed_item_card:
					position = recyclerView.getChildAdapterPosition(v);
					if (position >= 0) {
						if (userList.get(position).getLastMessage().getType() != TYPE_JSON) {
							ActionHelper.openPost(ellariaActivity, userList.get(position).getLastMessage().getGenericMessageID());
						}
					}
					break;
				case R.id.im_forward_icon:
				case R.id.im_forward_username:
					position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent());
					if (position >= 0) {
						// Forwarded rows open the original author's profile; a non-forwarded row
						// from someone else does nothing here.
						if (userList.get(position).isMe()) {
							ActionHelper.openProfile(ellariaActivity, UserInstance.getInstance().getmUserIdLong(), UserInstance.getInstance().getmUsername());
						} else {
							if (userList.get(position).getLastMessage().isForwardedMessage()) {
								ActionHelper.openProfile(ellariaActivity, userList.get(position).getLastMessage().getOriginalUserID(), userList.get(position).getUserName());
							}
						}
					}
					break;
				case R.id.cast_button:
					// Shares a link to the current user's profile through the Facebook share
					// dialog and records the tap in Mixpanel.
					ShareLinkContent linkContent = new ShareLinkContent.Builder()
							.setContentUrl(Uri.parse("share.example/followme?who=" + UserInstance.getInstance().getmUserId() + "&what=101"))
							.build();
					ShareDialog.show(ellariaActivity, linkContent);
					MixpanelEllaria.with(ellariaActivity).track("Clicked Share Profile On FB");
					break;
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true marks the long press as consumed; nothing else happens.
		if (!isBusy) {
			return true;
		}
		return false;
	}

	/**
	 * Binds CONTENT rows only; header rows get nothing here. Shared parts (avatar, actions,
	 * favourite, date) are set first, then the per-type setup runs and may hide views just made
	 * visible, so that order must stay.
	 */
	private void setupContentByType(FeedViewHolder feedViewHolder, int position) {
		switch (userList.get(position).getVIEW_TYPE()) {
			case CONTENT:
				// The top border ends up hidden for every content row.
				if (position == 1) {
					feedViewHolder.topBorder.setVisibility(View.INVISIBLE);
				} else {
					feedViewHolder.topBorder.setVisibility(View.INVISIBLE);
				}
				UserThread userThread = userList.get(position);
				// getUserImageUri also fills the name line and the forward label as side effects;
				// the avatar is decoded at 15% of the screen width.
				ImageLoadHelper.loadUriImageWithResize(feedViewHolder.userImage, getUserImageUri(feedViewHolder, userThread), (int) (screenWidth * 0.15), (int) (screenWidth * 0.15));
				setupActionsButtons(feedViewHolder, position);
				setupFavorite(feedViewHolder, userThread);
				setupDate(feedViewHolder, userThread);
				feedViewHolder.actionReply.setVisibility(View.VISIBLE);
				feedViewHolder.actionForward.setVisibility(View.VISIBLE);
				feedViewHolder.userImage.setVisibility(View.VISIBLE);
				feedViewHolder.date.setVisibility(View.VISIBLE);
				feedViewHolder.privacyIcon.setVisibility(View.VISIBLE);
				// Unknown message types fall back to the invisible layout.
				switch (userThread.getLastMessage().getType()) {
					case TYPE_MESSAGE:
						setupMessageType(feedViewHolder, userThread);
						break;
					case TYPE_VEEM:
						setupVeemType(feedViewHolder, userThread);
						break;
					case TYPE_JSON:
						setupJsonType(feedViewHolder, userThread);
						break;
					case TYPE_PHOTO:
						setupPhotoType(feedViewHolder, userThread);
						break;
					default:
						setupInvisibleType(feedViewHolder);
						break;
				}
				break;
		}
	}

	/**
	 * Text rows show the linked text and the action bar and hide media and quick replies. The
	 * action button is hidden and tagged so onClick sends nothing from it.
	 */
	private void setupMessageType(FeedViewHolder feedViewHolder, UserThread userThread) {
		feedViewHolder.message.setVisibility(View.VISIBLE);
		feedViewHolder.veemImg.setVisibility(View.GONE);
		feedViewHolder.veemPlayer.setVisibility(View.GONE);
		feedViewHolder.sticker.setVisibility(View.GONE);
		feedViewHolder.actionsParent.setVisibility(View.VISIBLE);
		feedViewHolder.bottomSpacer.setVisibility(View.GONE);
		setTextViewHTML(feedViewHolder.message, userThread.getLastMessage().getContent());
		// The last row gets a bottom margin of 3% of the width, 32 px on a 1080 px screen.
		if (userList.size() - 1 == feedViewHolder.getLayoutPosition()) {
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) feedViewHolder.message.getLayoutParams();
			relativeParams.bottomMargin = (int) (screenWidth * 0.03);
			feedViewHolder.message.setLayoutParams(relativeParams);
		}
		if (userThread.getUserId() == 300) {
			feedViewHolder.actionButton.setVisibility(View.GONE);
			feedViewHolder.actionButton.setTag("invisiblee");
			setImageUri(feedViewHolder.actionButton, "invisible");
		} else {
			feedViewHolder.actionButton.setVisibility(View.GONE);
			feedViewHolder.actionButton.setTag("invisible");
			setImageUri(feedViewHolder.actionButton, "invisible");
		}
		feedViewHolder.responseButtons[0].setVisibility(View.GONE);
		feedViewHolder.responseButtons[1].setVisibility(View.GONE);
		feedViewHolder.responseButtons[2].setVisibility(View.GONE);
	}

	/**
	 * Handles stickers (png, shown in the sticker view) and media posts (jpg, shown with a play
	 * overlay). A local file is used when present; otherwise the image comes from the server.
	 */
	private void setupVeemType(FeedViewHolder feedViewHolder, UserThread userThread) {
		feedViewHolder.actionButton.setVisibility(View.GONE);
		feedViewHolder.message.setVisibility(View.GONE);
		feedViewHolder.bottomSpacer.setVisibility(View.INVISIBLE);
		File mediaFile;
		boolean isPNG;
		// Stickers are png files and ellaria jpg files, named by the message content in the image
		// storage dir.
		if (userThread.getLastMessage().isSticker()) {
			mediaFile = new File(Utils.getImageStorgeDir(ellariaActivity) + File.separator + userThread.getLastMessage().getContent() + ".png");
			isPNG = true;
			feedViewHolder.veemImg.setVisibility(View.GONE);
			feedViewHolder.sticker.setVisibility(View.VISIBLE);
			feedViewHolder.veemPlayer.setVisibility(View.GONE);
			// Your own stickers show the normal action bar; incoming stickers replace it with up
			// to three quick-reply stickers.
			if (!userThread.getLastMessage().isIncomingMessage()) {
				feedViewHolder.responseButtons[0].setVisibility(View.GONE);
				feedViewHolder.responseButtons[1].setVisibility(View.GONE);
				feedViewHolder.responseButtons[2].setVisibility(View.GONE);
				feedViewHolder.actionsParent.setVisibility(View.VISIBLE);
			} else {
				feedViewHolder.actionsParent.setVisibility(View.GONE);
				final SimpleDraweeView[] drawees = feedViewHolder.responseButtons;
				// Cached answers apply at once. Otherwise the lookup runs async, and the callback
				// applies its answers only if the holder is still bound to the same thread object,
				// since the holder may have been recycled in the meantime.
				if (StickersResponse.getInstance().hasData()) {
					setAutoReplies(StickersResponse.getInstance().getAnswers(userThread.getLastMessage().getContent()), drawees);
				} else {
					final FeedViewHolder boundHolder = feedViewHolder;
					final UserThread boundThread = userThread;
					StickersResponse.getInstance().getResponseOptions(userThread.getLastMessage().getContent(), ellariaActivity, new Handler(), new StickersResponse.Callback() {
						@Override
						public void onResult(ArrayList<String> answers) {
							int pos = boundHolder.getAdapterPosition();
							if (pos != RecyclerView.NO_POSITION && pos < userList.size() && userList.get(pos) == boundThread) {
								setAutoReplies(answers, drawees);
							}
						}
					});
				}
			}
		} else {
			// Media posts hide quick replies, show the action bar and bring the play overlay in
			// front of the image.
			feedViewHolder.responseButtons[0].setVisibility(View.GONE);
			feedViewHolder.responseButtons[1].setVisibility(View.GONE);
			feedViewHolder.responseButtons[2].setVisibility(View.GONE);
			feedViewHolder.actionsParent.setVisibility(View.VISIBLE);
			mediaFile = new File(Utils.getImageStorgeDir(ellariaActivity) + File.separator + userThread.getLastMessage().getContent() + ".jpg");
			isPNG = false;
			feedViewHolder.veemImg.setVisibility(View.VISIBLE);
			feedViewHolder.veemPlayer.setVisibility(View.VISIBLE);
			feedViewHolder.sticker.setVisibility(View.GONE);
			feedViewHolder.veemPlayer.setImageURI(Uri.parse("res:///2130837998"));
			feedViewHolder.veemPlayer.bringToFront();
		}
		if (mediaFile.exists()) {
			Uri uri = Uri.fromFile(mediaFile);
			if (isPNG) {
				feedViewHolder.sticker.setImageURI(uri);
			} else {
				feedViewHolder.veemImg.setImageURI(uri);
			}
			// With a local image, the audio is downloaded only when no mp3 for this content exists
			// yet.
			File file = new File(Utils.getAudioStorgeDir(ellariaActivity).getPath() + File.separator + userThread.getLastMessage().getContent() + ".mp3");
			if (!file.exists()) {
				new AsyncDownloadAudio(ellariaActivity, userThread.getLastMessage().getContent()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			String url = serverUrl + photoCMD + userThread.getLastMessage().getContent() + "&uid=" + UserInstance.getInstance().getmUserId();
			File lowResSticker = new File(Utils.getStickersCacheDir(ellariaActivity) + File.separator + userThread.getLastMessage().getContent() + "_small.png");
			Uri highResUri = Uri.parse(url);
			// A cached small sticker is shown first as the low-resolution image while the full one
			// loads from the server, with a FIT_CENTER hierarchy and no progress bar.
			if (isPNG && lowResSticker.exists()) {
				Uri lowResUri = Uri.fromFile(lowResSticker);
				GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(ellariaActivity.getResources()).setProgressBarImage(null).setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).build();
				PipelineDraweeController controller2 = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
						.setLowResImageRequest(ImageRequest.fromUri(lowResUri))
						.setImageRequest(ImageRequest.fromUri(highResUri))
						.setOldController(feedViewHolder.sticker.getController())
						.build();
				feedViewHolder.sticker.setHierarchy(hierarchy);
				feedViewHolder.sticker.setController(controller2);
			} else if (isPNG) {
				feedViewHolder.sticker.setImageURI(highResUri);
			} else {
				// Media posts are decoded at 83% by 50% of the width, 896 × 540 on a 1080 px
				// screen.
				ImageLoadHelper.loadUriImageWithResize(feedViewHolder.veemImg, highResUri, (int) (screenWidth * 0.83), (int) (screenWidth * 0.5));
			}
			// Without a local image, the audio download always starts.
			new AsyncDownloadAudio(ellariaActivity, userThread.getLastMessage().getContent()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * JSON notices show their text and a single action button, with reply and forward hidden. A
	 * notice with empty text gets the invisible layout, and one without a JSON payload leaves the
	 * views as they are.
	 */
	private void setupJsonType(FeedViewHolder feedViewHolder, UserThread userThread) {
		if (userThread.getLastMessage().getJsonMessage() != null) {
			if (userThread.getLastMessage().getJsonMessage().getText() != null && !userThread.getLastMessage().getJsonMessage().getText().equals("")) {
				feedViewHolder.sticker.setVisibility(View.GONE);
				feedViewHolder.veemImg.setVisibility(View.GONE);
				feedViewHolder.veemPlayer.setVisibility(View.GONE);
				feedViewHolder.actionButton.setVisibility(View.VISIBLE);
				feedViewHolder.bottomSpacer.setVisibility(View.GONE);
				feedViewHolder.responseButtons[0].setVisibility(View.GONE);
				feedViewHolder.responseButtons[1].setVisibility(View.GONE);
				feedViewHolder.responseButtons[2].setVisibility(View.GONE);
				feedViewHolder.actionsParent.setVisibility(View.VISIBLE);
				feedViewHolder.actionReply.setVisibility(View.GONE);
				feedViewHolder.actionForward.setVisibility(View.GONE);
				// Passes the holder's layout position, which setupIncomingText uses to read
				// userList.
				setupIncomingText(feedViewHolder, feedViewHolder.getLayoutPosition());
			} else {
				setupInvisibleType(feedViewHolder);
			}
		}
	}

	/**
	 * Photos reuse the media image view with the play overlay hidden and no audio; the local jpg
	 * is preferred over the server copy.
	 */
	private void setupPhotoType(FeedViewHolder feedViewHolder, UserThread userThread) {
		feedViewHolder.bottomSpacer.setVisibility(View.INVISIBLE);
		feedViewHolder.responseButtons[0].setVisibility(View.GONE);
		feedViewHolder.responseButtons[1].setVisibility(View.GONE);
		feedViewHolder.responseButtons[2].setVisibility(View.GONE);
		feedViewHolder.actionsParent.setVisibility(View.VISIBLE);
		feedViewHolder.actionButton.setVisibility(View.GONE);
		feedViewHolder.message.setVisibility(View.GONE);
		File mediaFile = new File(Utils.getImageStorgeDir(ellariaActivity) + File.separator + userThread.getLastMessage().getContent() + ".jpg");
		feedViewHolder.veemImg.setVisibility(View.VISIBLE);
		feedViewHolder.veemPlayer.setVisibility(View.GONE);
		feedViewHolder.sticker.setVisibility(View.GONE);
		feedViewHolder.veemPlayer.setImageURI(Uri.parse("res:///2130837998"));
		feedViewHolder.veemPlayer.bringToFront();

		if (mediaFile.exists()) {
			Uri uri = Uri.fromFile(mediaFile);
			feedViewHolder.veemImg.setImageURI(uri);
		} else {
			String url = serverUrl + photoCMD + userThread.getLastMessage().getContent() + "&uid=" + UserInstance.getInstance().getmUserId();
			Uri highResUri = Uri.parse(url);
			ImageLoadHelper.loadUriImageWithResize(feedViewHolder.veemImg, highResUri, (int) (screenWidth * 0.83), (int) (screenWidth * 0.5));
		}
	}

	/**
	 * Collapses the row's content views; the name, forward label and action bar are left as they
	 * are.
	 */
	private void setupInvisibleType(FeedViewHolder feedViewHolder) {
		feedViewHolder.userImage.setVisibility(View.GONE);
		feedViewHolder.message.setVisibility(View.GONE);
		feedViewHolder.veemImg.setVisibility(View.GONE);
		feedViewHolder.actionButton.setVisibility(View.GONE);
		feedViewHolder.date.setVisibility(View.GONE);
		feedViewHolder.sticker.setVisibility(View.GONE);
		feedViewHolder.veemPlayer.setVisibility(View.GONE);
		feedViewHolder.bottomSpacer.setVisibility(View.GONE);
		feedViewHolder.responseButtons[0].setVisibility(View.GONE);
		feedViewHolder.responseButtons[1].setVisibility(View.GONE);
		feedViewHolder.responseButtons[2].setVisibility(View.GONE);
		feedViewHolder.privacyIcon.setVisibility(View.GONE);
	}

	/**
	 * The favourite star keeps its space but is hidden for public messages in chat room type 1.
	 */
	private void setupFavorite(FeedViewHolder feedViewHolder, UserThread userThread) {
		if (userThread.getLastMessage().isPublic() && userThread.getLastMessage().getChatRoomType() == 1) {
			feedViewHolder.favorite.setVisibility(View.INVISIBLE);
		} else {
			feedViewHolder.favorite.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both branches show the relative time from getDateDifference; a date that fails to parse
	 * leaves the previous text in place.
	 */
	private void setupDate(FeedViewHolder feedViewHolder, UserThread userThread) {
		try {
			Date myDate = simpleDateFormat.parse(userThread.getDate());
			if (DateUtils.isToday(myDate.getTime())) {
				feedViewHolder.date.setText(getDateDifference(userThread));
			} else {
				feedViewHolder.date.setText(getDateDifference(userThread));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the avatar and sets the name line and forward label as side effects. Forwarded: the
	 * source user's photo, the message's name and "<sharer>" plus the shared string. Suggested:
	 * the source user's photo, the preferred name and a "you might like" label with the icon
	 * hidden. Otherwise: the thread user's photo, or the anonymous photo for thread type 3, with
	 * your own preferred name when you are the source.
	 */
	private Uri getUserImageUri(FeedViewHolder feedViewHolder, UserThread userThread) {
		Uri uri;
		Utils.Log(TAG, "name: " + userThread.toString());
		if (userThread.getLastMessage().isForwardedMessage()) {
			feedViewHolder.forwardIcon.setVisibility(View.VISIBLE);
			feedViewHolder.forwardTextView.setVisibility(View.VISIBLE);
			feedViewHolder.forwardIcon.getLayoutParams().width = (int) (screenWidth * 0.045);
			// setup forward name text
			String forwardText = userThread.getUserName() + ellariaActivity.getString(R.string.shared);
			feedViewHolder.forwardTextView.setText(forwardText);
			uri = Uri.parse(Utils.readPhotoLink("" + userThread.getLastMessage().getSourceUserId(), ApplicationProperties.ProfilePhotoUrlHQ + userThread.getLastMessage().getSourceUserId()));
			feedViewHolder.userName.setText(userThread.getLastMessage().getName());
		} else if (userThread.getLastMessage().isSuggestedMessage()) {
			feedViewHolder.forwardIcon.setVisibility(View.INVISIBLE);
			feedViewHolder.forwardTextView.setVisibility(View.VISIBLE);
			// 0.1% of the width shrinks the icon to about one pixel, 1 px on a 1080 px screen.
			feedViewHolder.forwardIcon.getLayoutParams().width = (int) (screenWidth * 0.001);
			feedViewHolder.forwardTextView.setText(R.string.you_might_like);
			uri = Uri.parse(Utils.readPhotoLink("" + userThread.getLastMessage().getSourceUserId(), ApplicationProperties.ProfilePhotoUrlHQ + userThread.getLastMessage().getSourceUserId()));
			feedViewHolder.userName.setText(userThread.getLastMessage().getPreferredName());
		} else {
			feedViewHolder.forwardIcon.setVisibility(View.GONE);
			feedViewHolder.forwardTextView.setVisibility(View.INVISIBLE);
			feedViewHolder.forwardIcon.getLayoutParams().width = (int) (screenWidth * 0.001);
			if (userThread.getThreadType() == 3) {
				uri = Uri.parse(HandShake.getInstance().getAnonymousPhotoUrl());
			} else {
				uri = Uri.parse(Utils.readPhotoLink("" + userThread.getUserId(), ApplicationProperties.ProfilePhotoUrlHQ + userThread.getUserId()));
			}
			if (userThread.getLastMessage().getSourceUserId() == UserInstance.getInstance().getmUserIdLong()) {
				feedViewHolder.userName.setText(UserInstance.getInstance().getPreferredName());
			} else {
				feedViewHolder.userName.setText(userThread.getUserName());
			}
		}
		return uri;
	}

	/**
	 * The view's tag names the reply. Text, media and photo rows send it straight to the thread
	 * user; JSON rows look up the matching auto reply and act on its action code. After a send,
	 * non-favourite rows are removed, while favourite rows are rewritten in place as an outgoing
	 * private message whose content is the reply, so the row shows what was sent.
	 */
	private void sendQuickResponse(View view, int position) {
		// Rejects NO_POSITION (-1) and positions past the end of the list.
		if (position != -1 && position < userList.size()) {
			switch (userList.get(position).getLastMessage().getType()) {
				case TYPE_MESSAGE:
					long userID = userList.get(position).getUserId();
					String userName = userList.get(position).getUserName();
					switch (view.getId()) {
						case R.id.im_action_button:
						case R.id.im_response_1:
						case R.id.im_response_2:
						case R.id.im_response_3:
							EllariaApplication.getInstance().sendUserMessage(view.getTag().toString(), 2, true, 0, userName, userID, true);
							EllariaApplication.getInstance().notifyMessage("Message sent to " + userName);
							if (!userList.get(position).isFavorite()) {
								userList.remove(position);
								notifyDataSetChanged();
							} else {
								userList.get(position).getLastMessage().setIsIncomingMessage(false);
								userList.get(position).getLastMessage().setType(2);
								userList.get(position).getLastMessage().setIsPublic(false);
								userList.get(position).getLastMessage().setContent(view.getTag().toString());
								notifyDataSetChanged();
							}
							break;
						default:
							break;
					}
					break;
				case TYPE_VEEM:
				case TYPE_PHOTO:
					userID = userList.get(position).getUserId();
					userName = userList.get(position).getUserName();
					switch (view.getId()) {
						case R.id.im_action_button:
						case R.id.im_response_1:
						case R.id.im_response_2:
						case R.id.im_response_3:
							EllariaApplication.getInstance().sendUserMessage(view.getTag().toString(), 2, true, 0, userName, userID, true);
							EllariaApplication.getInstance().notifyMessage("Message sent to " + userName);
							if (!userList.get(position).isFavorite()) {
								userList.remove(position);
								notifyDataSetChanged();
							} else {
								userList.get(position).getLastMessage().setIsIncomingMessage(false);
								userList.get(position).getLastMessage().setType(2);
								userList.get(position).getLastMessage().setIsPublic(false);
								userList.get(position).getLastMessage().setContent(view.getTag().toString());
								notifyDataSetChanged();
							}
							break;
						default:
							break;
					}
					break;
				case TYPE_JSON:
					String actionName = view.getTag().toString();
					AutoReply reply = null;
					JsonMessage json = null;
					if (actionName != null) {
						// Finds the auto reply whose name equals the tag; when names repeat, the
						// last match wins.
						for (int i = 0; i < userList.get(position).getLastMessage().getJsonMessage().getAutoReplies().size(); i++) {
							if (actionName.equals(userList.get(position).getLastMessage().getJsonMessage().getAutoReplies().get(i).getName())) {
								reply = userList.get(position).getLastMessage().getJsonMessage().getAutoReplies().get(i);
								json = userList.get(position).getLastMessage().getJsonMessage();
							}
						}
					}
					if (reply != null) {
						switch (reply.getAction()) {
							// Action codes: 0 dismisses; 1 sends like a text reply; 2 opens the
							// first auto reply's URL, then dismisses; 3 dials the first auto
							// reply's URL on non-tablets, then dismisses; 5 follows the user named
							// in the JSON; 6 shares the reply URL on Facebook. Other codes do
							// nothing.
							case 0:
								dismissMessage(position);
								break;
							case 1:
								userID = userList.get(position).getUserId();
								userName = userList.get(position).getUserName();

								switch (view.getId()) {
									case R.id.im_action_button:
									case R.id.im_response_1:
									case R.id.im_response_2:
									case R.id.im_response_3:
										EllariaApplication.getInstance().sendUserMessage(view.getTag().toString(), 2, true, 0, userName, userID, true);
										EllariaApplication.getInstance().notifyMessage("Message sent to " + userName);
										if (!userList.get(position).isFavorite()) {
											userList.remove(position);
											notifyDataSetChanged();
										} else {
											userList.get(position).getLastMessage().setIsIncomingMessage(false);
											userList.get(position).getLastMessage().setType(2);
											userList.get(position).getLastMessage().setIsPublic(false);
											userList.get(position).getLastMessage().setContent(view.getTag().toString());
											notifyDataSetChanged();
										}
										break;
									default:
										break;
								}
								break;
							case 2:
								if (reply.getUrl() != null) {
									openUriAction(userList.get(position).getLastMessage().getJsonMessage().getAutoReplies().get(0).getUrl());
								}
								dismissMessage(position);
								break;
							case 3:
								if (!Utils.isTablet(ellariaActivity)) {
									dialPhoneCall(userList.get(position).getLastMessage().getJsonMessage().getAutoReplies().get(0).getUrl());
									dismissMessage(position);
								}
								break;
							case 5:
								try {
									// A non-numeric followed id throws NumberFormatException,
									// which is logged. The stored message is removed first; the
									// chat room, follow request, notice and row removal happen
									// only when the id is not your own.
									Long userID1 = Long.parseLong(json.getFollowedUserId());
									new DB_RemoveMessage(ellariaActivity).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR, userList.get(position).getLastMessage().getDataBaseID());
									if (userID1 != UserInstance.getInstance().getmUserIdLong()) {
										ArrayList<UserWithRoomType> user = new ArrayList<>();
										user.add(new UserWithRoomType(json.getFollowedUserName(), userID1, 1));
										new DB_AddChatRooms(ellariaActivity, user).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
										new AsyncFollow(ellariaActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.getFollowedUserId(), "2");
										EllariaApplication.getInstance().notifyMessage("You are now following " + json.getFollowedUserName());
										userList.remove(position);
										notifyDataSetChanged();
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
								break;
							case 6:
								// The stored notice is deleted before the share dialog opens, and
								// the row is dropped right after.
								new DB_RemoveMessage(ellariaActivity).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR, userList.get(position).getLastMessage().getDataBaseID());
								ShareLinkContent linkContent = new ShareLinkContent.Builder()
										.setContentUrl(Uri.parse(reply.getUrl()))
										.build();
								ShareDialog.show(ellariaActivity, linkContent);
								MixpanelEllaria.with(ellariaActivity).clickedFBShareNow(json.getText());
								userList.remove(position);
								notifyDataSetChanged();
								break;
							default:
								break;
						}
					}
					break;
			}
		}
	}

	/**
	 * Replaces the shown threads with newList unless nothing relevant changed, and may request
	 * public message info. After a rebuild, userList holds the header followed by the kept rows.
	 */
	public void updateDataSource(ArrayList<UserThread> newList) {
		boolean shouldUpdate = true;
		// The change check runs only when userList has exactly two more entries than newList;
		// userList[i + 1] is compared with newList[i] to skip the header. A different database id,
		// unread count or like count at any index stops the scan with shouldUpdate true; if every
		// pair matches, the list is left untouched. Any other size, or an empty newList, always
		// rebuilds.
		if (userList.size() == newList.size() + 2) {
			for (int i = 0; i < newList.size(); i++) {
				if (i < userList.size() && userList.get(i + 1) != null && userList.get(i + 1).getLastMessage().getDataBaseID() != newList.get(i).getLastMessage().getDataBaseID()) {
					shouldUpdate = true;
					break;
				} else if (i < userList.size() && userList.get(i + 1) != null && userList.get(i + 1).getUnReadMessages() != newList.get(i).getUnReadMessages()) {
					// The shown row's unread count is reset to 0 before the rebuild.
					userList.get(i + 1).setUnReadMessages(0);
					shouldUpdate = true;
					break;
				} else if (i < userList.size() && userList.get(i + 1) != null && userList.get(i + 1).getLastMessage().getLikes() != newList.get(i).getLastMessage().getLikes()) {
					shouldUpdate = true;
					break;
				} else {
					shouldUpdate = false;
				}
			}
		}
		// Message info is fetched only on the first load or when forced. Sticker ellaria, non-public
		// messages and messages without a positive generic id are excluded. Unless forced, each
		// message must also ask for an update itself.
		if (firstLoad || forceRefreshMessagesInfo) {
			ArrayList<PrivateMessage> list = new ArrayList<>();
			for (UserThread userThread : newList) {
				if (userThread.getLastMessage().isPublic() &&
						!(userThread.getLastMessage().getType() == TYPE_VEEM && userThread.getLastMessage().getContent().startsWith("_sticker")) &&
						userThread.getLastMessage().getGenericMessageID() > 0 &&
						(forceRefreshMessagesInfo ||
								userThread.getLastMessage().shouldUpdateMessageInfo())) {
					list.add(userThread.getLastMessage());
				}
			}
			// No request is made when no message qualifies.
			if (list.size() > 0) {
				new AsyncGetPublicMessagesInfo(list, ellariaActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		// Rebuild: the header first, then each newList thread that is not TYPE_INVISIBLE, not
		// dismissed and of one of the four known types, marked CONTENT and skipped when
		// messageExists finds a duplicate already added.
		if (shouldUpdate) {
			userList.clear();
			UserThread header = new UserThread(0, "", TYPE_JSON);
			header.setVIEW_TYPE(HEADER);
			userList.add(header);
			for (UserThread u : newList) {
				if (u.getLastMessage().getType() != TYPE_INVISIBLE && !u.getLastMessage().isMessageDismissed()
						&& (u.getLastMessage().getType() == TYPE_MESSAGE
						|| u.getLastMessage().getType() == TYPE_VEEM
						|| u.getLastMessage().getType() == TYPE_JSON
						|| u.getLastMessage().getType() == TYPE_PHOTO)) {
					u.setVIEW_TYPE(CONTENT);
					if( !messageExists(userList, u.getLastMessage().getServerMessageId(), u.getLastMessage().getContent()) ) {
						userList.add(u);
					}
				}
			}
			notifyDataSetChanged();
		}
		// The empty state (header only) is shown by the fragment's onDataUpdated, which calls
		// setupEmptyList after every update; a second call here doubled its 300 ms reloads.
	}

	/**
	 * Takes effect on the next updateDataSource and is not reset there.
	 */
	public void setForceRefreshMessagesInfo(boolean forceRefreshMessagesInfo) {
		this.forceRefreshMessagesInfo = forceRefreshMessagesInfo;
	}

	/**
	 * Returns false at once while only the header is present. A NullPointerException from a
	 * missing message or content is logged and counts as no duplicate. Example: rows with content
	 * "hi " and "hi" are duplicates after trimming.
	 */
	private boolean messageExists(ArrayList<UserThread> userList, long serverId, String content){
		try {
			// Index 0 (the header) is never compared; every row added before is. A match on either
			// server id or trimmed content counts as a duplicate.
			if( userList.size()>=2 ){
				for (int i = 0; i < userList.size(); i++) {
					if (i != 0)
						if (userList.get(i).getLastMessage().getServerMessageId() == serverId
								|| userList.get(i).getLastMessage().getContent().trim().equals(content.trim())) {
							return true;
						}
				}
			}
		} catch ( NullPointerException e ) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Sets the text and enables link taps, then lays a MySpan over each URLSpan's range so taps go
	 * through openUriAction; the original URLSpans stay in place.
	 */
	private void setTextViewHTML(TextView text, String html) {
		text.setText(html);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence sequence = text.getText();
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (URLSpan span : urls) {
			MySpan mySpan = new MySpan(span.getURL());
			strBuilder.setSpan(mySpan, strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		text.setText(strBuilder);
	}

	/**
	 * Clickable link span that opens its URL only when the tapped TextView sits in a row of the
	 * feed RecyclerView.
	 */
	private class MySpan extends ClickableSpan {

		private String mUrl;

		MySpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			if (widget != null) {
				int position = -1;
				try {
					// The parent is tried first; if that cast fails, the grandparent is tried. A
					// position of -1 means no row was found, and the link is ignored.
					position = recyclerView.getChildAdapterPosition((View) widget.getParent());
				} catch (ClassCastException e) {
					try {
						position = recyclerView.getChildAdapterPosition((View) widget.getParent().getParent());
					} catch (ClassCastException ee) {
						ee.printStackTrace();
					}
				}
				if (position != -1) {
					if (mUrl != null) {
						openUriAction(mUrl);
					}
				}
			}
		}
	}

	/**
	 * Link taps and JSON URL actions both open through the activity's openUrl.
	 */
	private void openUriAction(String url) {
		ellariaActivity.openUrl(url);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in; placing the call is left to the
	 * user.
	 */
	private void dialPhoneCall(String phoneNumber) {
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
		phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
		phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ellariaActivity.startActivity(phoneIntent);
	}

	/**
	 * Fills a JSON notice: linked text, plus an action button taken from the first auto reply. A
	 * follow action (code 5) gets a follow icon at 7.5% of the width; any other action shows the
	 * image named after the reply. The button's tag becomes that reply's name, which
	 * sendQuickResponse later matches.
	 */
	private void setupIncomingText(FeedViewHolder feedViewHolder, int position) {
		JsonMessage jsonMessage = userList.get(position).getLastMessage().getJsonMessage();
		setTextViewHTML(feedViewHolder.message, jsonMessage.getText());
		feedViewHolder.message.setVisibility(View.VISIBLE);
		// Without auto replies, the button's image and tag are not touched here.
		if (jsonMessage.getAutoReplies() != null && jsonMessage.getAutoReplies().size() > 0) {
			if (jsonMessage.getAutoReplies().get(0).getAction() == 5) {
				feedViewHolder.actionButton.getLayoutParams().height = (int) (screenWidth * 0.075);
				feedViewHolder.actionButton.getLayoutParams().width = (int) (screenWidth * 0.075);
				Uri follow = Uri.parse("res:///2130837846");
				ImageLoadHelper.loadUriImageWithResize(feedViewHolder.actionButton, follow, (int) (screenWidth * 0.1), (int) (screenWidth * 0.1));
			} else {
				setImageUri(feedViewHolder.actionButton, jsonMessage.getAutoReplies().get(0).getName());
			}
			feedViewHolder.actionButton.setTag(jsonMessage.getAutoReplies().get(0).getName());
		}
		feedViewHolder.veemImg.setVisibility(View.GONE);
	}

	/**
	 * Plays a sticker's sound on the shared player: reset first so a new data source can be set,
	 * then prepared asynchronously so onPrepared starts it. If setDataSource fails, prepareAsync
	 * throws IllegalStateException, which is caught, and no download starts.
	 */
	private void playAudio(int pos) throws IllegalStateException {
		mediaPlayer.reset();
		String Veemid = userList.get(pos).getLastMessage().getContent();
		if (Veemid != null) {
			String audioCMD = "audio.php?f=";
			String url = serverUrl + audioCMD + Veemid + "&uid=" + UserInstance.getInstance().getmUserId();
			try {
				File audioPath = Utils.getAudioStorgeDir(ellariaActivity);
				String dest = audioPath + File.separator + Veemid + ".mp3";
				File file = new File(dest);
				// A downloaded mp3 named after the content is preferred over streaming from the
				// server.
				if (file.exists()) {
					mediaPlayer.setDataSource(dest);
				} else {
					mediaPlayer.setDataSource(url);
				}
			} catch (IllegalArgumentException | SecurityException | IOException e) {
				e.printStackTrace();
			}
			try {
				mediaPlayer.prepareAsync();
				// A background download of the audio starts on every tap that reaches this point.
				new AsyncDownloadAudio(ellariaActivity, Veemid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts playback once async preparation finishes.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	/**
	 * Returns the shared player to the idle state after each clip, ready for the next reset and
	 * data source.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.stop();
		mp.reset();
	}

	/**
	 * Relative age: under 1 minute gives "Just now", under 60 minutes "Nm", up to 24 hours "Nh"
	 * (truncated, so 90 minutes gives "1h"), otherwise an empty string. Dates are read as UTC. A
	 * future date gives a negative difference and so "Just now"; a parse failure gives an empty
	 * string.
	 */
	private CharSequence getDateDifference(UserThread userThread) {
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String string = "";
		try {
			Date date = simpleDateFormat.parse(userThread.getDate());
			Date nowDate = new Date();
			if (TimeUnit.MILLISECONDS.toMinutes(nowDate.getTime() - date.getTime()) < 1) {
				string = "Just now";
			} else if (TimeUnit.MILLISECONDS.toMinutes(nowDate.getTime() - date.getTime()) < 60) {
				string = TimeUnit.MILLISECONDS.toMinutes(nowDate.getTime() - date.getTime()) + "m";
			} else if (TimeUnit.MILLISECONDS.toHours(nowDate.getTime() - date.getTime()) <= 24) {
				string = TimeUnit.MILLISECONDS.toHours(nowDate.getTime() - date.getTime()) + "h";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * Maps up to three answers onto the three quick-reply buttons by tag and tags unused buttons
	 * "invisible". Answers a and b give the tags [a, b, invisible]; zero answers, or more than
	 * three, make all three invisible. All three buttons are then loaded through setImageUri and
	 * made visible, those tagged invisible included. Null answers leave the buttons unchanged.
	 */
	private void setAutoReplies(ArrayList<String> answers, SimpleDraweeView[] autoReplyImages) {
		if (answers != null) {
			switch (answers.size()) {
				case 1:
					autoReplyImages[0].setTag(answers.get(0));
					autoReplyImages[1].setTag("invisible");
					autoReplyImages[2].setTag("invisible");
					break;
				case 2:
					autoReplyImages[0].setTag(answers.get(0));
					autoReplyImages[1].setTag(answers.get(1));
					autoReplyImages[2].setTag("invisible");
					break;
				case 3:
					autoReplyImages[0].setTag(answers.get(0));
					autoReplyImages[1].setTag(answers.get(1));
					autoReplyImages[2].setTag(answers.get(2));
					break;
				case 0:
				default:
					autoReplyImages[0].setTag("invisible");
					autoReplyImages[1].setTag("invisible");
					autoReplyImages[2].setTag("invisible");
					break;
			}
			setImageUri(autoReplyImages[0], autoReplyImages[0].getTag().toString());
			setImageUri(autoReplyImages[1], autoReplyImages[1].getTag().toString());
			setImageUri(autoReplyImages[2], autoReplyImages[2].getTag().toString());
			autoReplyImages[0].setVisibility(View.VISIBLE);
			autoReplyImages[1].setVisibility(View.VISIBLE);
			autoReplyImages[2].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resolves an image by name: the png in the image storage dir, else the small png in the
	 * sticker cache, else the server photo command asking for a png at res 140 and quality 90. The
	 * request is resized to 13% of the width, 140 px on a 1080 px screen. A NullPointerException
	 * is logged and leaves the view unchanged.
	 */
	private void setImageUri(SimpleDraweeView draweeView, String name) {
		try {
			File mediaFile = new File(Utils.getImageStorgeDir(ellariaActivity).getPath() + File.separator + name + ".png");
			if (!mediaFile.exists()) {
				mediaFile = new File(Utils.getStickersCacheDir(ellariaActivity).getPath() + File.separator + name + "_small.png");
			}
			Uri uri;
			if (mediaFile.exists()) {
				uri = Uri.fromFile(mediaFile);
			} else {
				String url = serverUrl + photoCMD + name + "&uid=" + UserInstance.getInstance().getmUserId() + "&png=1&res=140&q=90";
				uri = Uri.parse(url);
			}

			ImageRequest request = ImageRequestBuilder
					.newBuilderWithSource(uri)
					.setResizeOptions(new ResizeOptions((int) (screenWidth * 0.13), (int) (screenWidth * 0.13)))
					.build();
			PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
					.setImageRequest(request)
					.setOldController(draweeView.getController())
					.build();
			if (!name.equals("invisible")) {
				draweeView.setController(controller);
			} else {
				draweeView.setController(controller);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the first row whose user id matches, then redraws; null loading rows are
	 * skipped.
	 */
	public void removeUserFromList(long userID) {
		for (int i = 0; i < userList.size(); i++) {
			if (userList.get(i) != null && userID == userList.get(i).getUserId()) {
				userList.remove(i);
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Position 0 is the header and is never dismissed. The dismissed flag is ORed into the current
	 * status bits and written to the database on a background thread, and the row leaves the list
	 * at once.
	 */
	private void dismissMessage(int position) {
		if (position != 0) {
			int status = userList.get(position).getLastMessage().getStatus();
			status |= Status.MESSAGE_DISMISSED.flag;
			new DB_UpdateMessagesStatus(ellariaActivity, status).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR,
					new PrivateMessage(userList.get(position).getLastMessage().getDataBaseID()));
			userList.remove(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * Collects the database id and status of every content row for one batch dismissal, then
	 * resets the list to just a header. It does not call notifyDataSetChanged itself.
	 */
	public void dismissAllMessages() {
		ArrayList<MessageDatabaseIDStatus> messages = new ArrayList<>();
		for (UserThread userThread : userList) {
			// Header and null loading rows are skipped.
			if (userThread != null && userThread.getVIEW_TYPE() == CONTENT) {
				messages.add(new MessageDatabaseIDStatus(userThread.getLastMessage().getDataBaseID(), userThread.getLastMessage().getStatus()));
			}
		}
		if (messages.size() > 0) {
			new DB_DismissAllMessages(ellariaActivity, messages).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		}
		userList.clear();
		UserThread header = new UserThread(0, "", TYPE_JSON);
		header.setVIEW_TYPE(HEADER);
		userList.add(header);
	}

	/**
	 * Sets reply, like, forward and follow visibility. Reply is hidden on your own threads.
	 * Outgoing public: like and count, no forward or follow. Outgoing private: none of these.
	 * Incoming private or without a positive generic id: no forward, follow or count, and like
	 * shown with its own icon unless the source user id is 300. Incoming public: like and count,
	 * forward unless you already forwarded it, and follow for forwarded messages or when
	 * shouldShowFollow allows it.
	 */
	private void setupActionsButtons(FeedViewHolder feedViewHolder, int position) {
		UserThread userThread = userList.get(position);

		// Do not show reply for our own messages
		if (userThread.getUserId() == UserInstance.getInstance().getmUserIdLong()) {
			feedViewHolder.actionReply.setVisibility(View.GONE);
			feedViewHolder.itemView.findViewById(R.id.reply_parent).setVisibility(View.GONE);
		} else {
			feedViewHolder.actionReply.setVisibility(View.VISIBLE);
			feedViewHolder.itemView.findViewById(R.id.reply_parent).setVisibility(View.VISIBLE);
		}
		// A zero count shows empty text instead of 0.
		if (userThread.getLastMessage().getLikes() > 0) {
			feedViewHolder.likesCounter.setText(String.valueOf(userThread.getLastMessage().getLikes()));
		} else {
			feedViewHolder.likesCounter.setText("");
		}

		if (!userThread.getLastMessage().isIncomingMessage()) {
			if (userThread.getLastMessage().isPublic()) {
				// Hide forward
				feedViewHolder.actionForward.setVisibility(View.GONE);
				feedViewHolder.actionFollow.setVisibility(View.GONE);
				feedViewHolder.likesCounter.setVisibility(View.VISIBLE);
				feedViewHolder.actionLike.setVisibility(View.VISIBLE);
				if (userThread.getLastMessage().isLiked()) {
					feedViewHolder.actionLike.setImageURI(Uri.parse("res:///2130837784"));
					feedViewHolder.likesCounter.setTextColor(ContextCompat.getColor(ellariaActivity, R.color.like_color));
				} else {
					feedViewHolder.actionLike.setImageURI(Uri.parse("res:///2130837783"));
					feedViewHolder.likesCounter.setTextColor(ContextCompat.getColor(ellariaActivity, R.color.gray_buttons));
				}
			} else {
				feedViewHolder.actionForward.setVisibility(View.GONE);
				feedViewHolder.actionFollow.setVisibility(View.GONE);
				feedViewHolder.likesCounter.setVisibility(View.GONE);
				feedViewHolder.actionLike.setVisibility(View.GONE);
			}
		} else {
			if (!userThread.getLastMessage().isPublic() || userThread.getLastMessage().getGenericMessageID() <= 0) {
				feedViewHolder.actionForward.setVisibility(View.GONE);
				feedViewHolder.actionFollow.setVisibility(View.GONE);
				feedViewHolder.likesCounter.setVisibility(View.GONE);
				if(userThread.getLastMessage().getSourceUserId() == 300)
				feedViewHolder.actionLike.setVisibility(View.GONE);
				else{
					feedViewHolder.actionLike.setVisibility(View.VISIBLE);
					feedViewHolder.actionLike.setImageURI(Uri.parse("res:///2130837786"));
				}
			} else {
				feedViewHolder.actionForward.setVisibility(View.VISIBLE);
				feedViewHolder.likesCounter.setVisibility(View.VISIBLE);
				feedViewHolder.actionLike.setVisibility(View.VISIBLE);

				if (userThread.getLastMessage().isForwardedMessage() || userThread.getLastMessage().shouldShowFollow()) {
					feedViewHolder.actionFollow.setVisibility(View.VISIBLE);
				} else {
					feedViewHolder.actionFollow.setVisibility(View.GONE);
				}
				if (userThread.getLastMessage().didIForwardThisMessage()) {
					feedViewHolder.actionForward.setVisibility(View.GONE);
				} else {
					feedViewHolder.actionForward.setVisibility(View.VISIBLE);
				}
				if (userThread.getLastMessage().isLiked()) {
					feedViewHolder.actionLike.setImageURI(Uri.parse("res:///2130837784"));
					feedViewHolder.likesCounter.setTextColor(ContextCompat.getColor(ellariaActivity, R.color.like_color));
				} else {
					feedViewHolder.actionLike.setImageURI(Uri.parse("res:///2130837783"));
					feedViewHolder.likesCounter.setTextColor(ContextCompat.getColor(ellariaActivity, R.color.gray_buttons));
				}
			}
		}
	}

	/**
	 * Returns a new listener for the like, forward, follow and reply icons and their *_parent
	 * containers; it does nothing while offline. The icons sit four levels below the row and their
	 * containers three, so the id decides how many getParent hops reach the RecyclerView child; a
	 * failed cast leaves position at -1, and the tap is ignored.
	 */
	private View.OnClickListener getOnActionPress() {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (Utils.isOnline(ellariaActivity)) {
					int position = -1;
					try {
						switch (v.getId()) {
							case R.id.like:
							case R.id.forward:
							case R.id.follow:
							case R.id.reply:
								position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent().getParent());
								break;
							default:
								position = recyclerView.getChildAdapterPosition((View) (v.getParent().getParent().getParent()));
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
					if (position >= 0) {
						final UserThread userThread = userList.get(position);
						switch (v.getId()) {
							case R.id.like_parent:
							case R.id.like:
								// Public messages with a server id toggle the like optimistically:
								// the count goes down (never below 0) or up, the flag flips, and
								// AsyncLike sends "false" or "true" with the generic id. Only
								// likes on text messages ask for a snack. Other messages send a
								// thumbs-up sticker to the thread user instead, handled like a
								// quick reply.
								if (userThread.getLastMessage().isPublic() && userThread.getLastMessage().getGenericMessageID() > 0) {
									if (userThread.getLastMessage().isLiked()) {
										int likes = userThread.getLastMessage().getLikes();
										if (likes > 0) {
											likes--;
										}
										userList.get(position).getLastMessage().setLikes(likes);
										userList.get(position).getLastMessage().setIsLiked(false);
										PrivateMessage pm = new PrivateMessage(userList.get(position).getLastMessage());
										new AsyncLike(pm, ellariaActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												String.valueOf(userThread.getLastMessage().getGenericMessageID()), "false");
									} else {
										int likes = userThread.getLastMessage().getLikes();
										likes++;
										userList.get(position).getLastMessage().setLikes(likes);
										userList.get(position).getLastMessage().setIsLiked(true);
										PrivateMessage pm = new PrivateMessage(userList.get(position).getLastMessage());
										boolean showSnack = false;
										if (pm.getType() == TYPE_MESSAGE) {
											showSnack = true;
										}
										new AsyncLike(pm, ellariaActivity, String.valueOf(userList.get(position).getUserId()), showSnack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												String.valueOf(userThread.getLastMessage().getGenericMessageID()), "true");
									}
									notifyDataSetChanged();
								} else {
									EllariaApplication.getInstance().sendUserMessage("_sticker_thumbs_up4_icon", 2, true, 0, userThread.getUserName(), userThread.getUserId(), true);
									EllariaApplication.getInstance().notifyMessage("Message sent to " + userThread.getUserName());
									if (!userThread.isFavorite()) {
										userList.remove(position);
										notifyDataSetChanged();
									} else {
										userList.get(position).getLastMessage().setIsIncomingMessage(false);
										userList.get(position).getLastMessage().setType(2);
										userList.get(position).getLastMessage().setContent("_sticker_thumbs_up4_icon");
										notifyDataSetChanged();
									}
								}
								break;
							case R.id.forward_parent:
							case R.id.forward:
								Utils.Log(TAG, "clicked forward");
								if (Utils.isOnline(ellariaActivity)) {
									// Only public messages with a server id that you have not
									// forwarded yet can be shared. The confirmation dialog
									// forwards on "share", marking the message as forwarded first
									// so the forward button hides on redraw.
									if (userThread.getLastMessage().isPublic() && userThread.getLastMessage().getGenericMessageID() > 0 && !userThread.getLastMessage().didIForwardThisMessage()) {
										final int pos = position;
										final UserThread finalThread = userThread;
										AlertDialog.Builder builder = new AlertDialog.Builder(ellariaActivity);
										builder.setPositiveButton("share", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Uses the position captured when the dialog was
												// opened.
												userList.get(pos).getLastMessage().setDidIforwardThisMessage();
												new AsyncForwardMessage(finalThread.getLastMessage(), ellariaActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
												notifyDataSetChanged();
												EllariaApplication.getInstance().notifyMessage(finalThread.getLastMessage().getUserName() + " message was shared");
											}
										});
										LayoutInflater layoutInflater = LayoutInflater.from(ellariaActivity);
										// The title view is inflated with the coordinator layout
										// for its layout params but not attached to it.
										@SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.formatted_alert_title, ellariaActivity.getCoordinatorLayout(), false);
										TextView label = (TextView) view.findViewById(R.id.message);
										label.setTypeface(ApplicationProperties.fontRobotoLight);
										builder.setView(view);
										builder.create().show();
									}
								}
								break;
							case R.id.follow_parent:
							case R.id.follow: {
								Utils.Log(TAG, "clicked follow");
								// Follows the message's source user unless that is you, adding a
								// chat room for them and logging follows of suggestions as a
								// separate event.
								Long userID = userThread.getLastMessage().getSourceUserId();
								if (userID != UserInstance.getInstance().getmUserIdLong()) {
									if (userThread.getLastMessage().isSuggestedMessage()) {
										FbEvents.follow("SUGGESTION");
									}
									ArrayList<UserWithRoomType> user = new ArrayList<>();
									user.add(new UserWithRoomType(userThread.getLastMessage().getUserName(), userID, 1));
									new DB_AddChatRooms(ellariaActivity, user).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
									new AsyncFollow(ellariaActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userID), "2");
									EllariaApplication.getInstance().notifyMessage("You are now following " + userThread.getLastMessage().getUserName());
								}
							}
							break;
							case R.id.reply_parent:
							case R.id.reply:
								// Text messages open the chat with the message quoted; other types
								// open it plain. Forwarded messages reply to the original author's
								// id, all others to the thread user.
								if (userThread.getLastMessage().getType() != TYPE_MESSAGE) {
									if (userThread.getLastMessage().isForwardedMessage()) {
										ActionHelper.openPrivateChat(ellariaActivity, userThread.getUserName(), userThread.getLastMessage().getOriginalUserID(), userThread.getThreadID(), userThread.getThreadType());
									} else {
										ActionHelper.openPrivateChat(ellariaActivity, userThread.getUserName(), userThread.getUserId(), userThread.getThreadID(), userThread.getThreadType());
									}
								} else {
									if (userThread.getLastMessage().isForwardedMessage()) {
										ActionHelper.openPrivateChatWithQuote(ellariaActivity, userThread.getUserName(), userThread.getLastMessage().getOriginalUserID(), userThread.getThreadID(), userThread.getThreadType(), userThread.getLastMessage().getContent());
									} else {
										ActionHelper.openPrivateChatWithQuote(ellariaActivity, userThread.getUserName(), userThread.getUserId(), userThread.getThreadID(), userThread.getThreadType(), userThread.getLastMessage().getContent());
									}
								}
								FbEvents.openChat("FEED");
								break;
						}
					}
				}
			}
		};
	}

	/**
	 * Must be called when a load-more finishes, or the scroll listener will not ask again while
	 * isLoading stays true.
	 */
	public void setLoaded() {
		isLoading = false;
	}

	/**
	 * Setting this to true makes the next updateDataSource request public message info.
	 */
	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}
}
