/*
 * Static helpers that open the app's screens, the veem preview dialog and the floating service,
 * and that report presence. Each screen helper packs its arguments into an Intent or Bundle under
 * fixed string keys that the receiving screen reads back, so a key renamed here must be renamed
 * there too. Several helpers first check Utils.isOnline or Utils.hasVeemPermissions and return
 * silently when the check fails. Presence changes go out through new AsyncIsOnline tasks, gated on
 * a stored user id; no helper keeps state of its own.
 */
package in.ellaria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import in.ellaria.VeemPreviewDialogBox;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.camera.NewCameraActivity;
import in.ellaria.activitys.postActivity.PostActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.database.Status;
import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.model.Game;
import in.ellaria.model.UserThread;
import in.ellaria.network.asyncTaskRequests.AsyncIsOnline;

public class ActionHelper
{
	/**
	 * Request codes for startActivityForResult; onActivityResult gets the same code back, so each
	 * value must differ from the others.
	 */
	public static final int PICK_IMAGE_FROM_CAMERA = 1010;

	public static final int PICK_IMAGE_FROM_GALLERY = 2020;

	public static final int REQUEST_CODE_CROP_IMAGE = 3030;

	/**
	 * Sent as the second AsyncIsOnline argument; the first is OFFLINE or, from setChatRoomOnline,
	 * a chat room user id.
	 */
	private static final String ONLINE = "1";

	private static final String OFFLINE = "0";

	public static void openProfile(final BaseActivity activity, final long userID,
			final String userName)
	{
		// When Utils.isOnline returns false nothing opens and the caller is not told.
		if (Utils.isOnline(activity))
		{
			Intent intent = new Intent(activity, NewProfileActivity.class);
			intent.putExtra("userID", userID);
			intent.putExtra("userName", userName);
			activity.startActivity(intent);
		}
	}
	/**
	 * Overload for callers holding only a Context; a BaseActivity argument binds to the more
	 * specific overload above, so only this path skips the online check.
	 */
	public static void openProfile(final Context context, final long userID,
								   final String userName)
	{
			Intent intent = new Intent(context, NewProfileActivity.class);
			// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
			// non-Activity context such as a service or the application.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("userID", userID);
			intent.putExtra("userName", userName);
			context.startActivity(intent);

	}

	public static void openProfileWithPostsTab(final BaseActivity activity, final long userID,
											   final String userName)
	{
		if (Utils.isOnline(activity))
		{
			Intent intent = new Intent(activity, NewProfileActivity.class);
			intent.putExtra("userID", userID);
			intent.putExtra("userName", userName);
			intent.putExtra("posts",true);
			activity.startActivity(intent);
		}
	}

	public static void openPost(final BaseActivity activity, final long messageId)
	{
		if (Utils.isOnline(activity))
		{
			Intent intent = new Intent(activity, PostActivity.class);
			intent.putExtra("messageId", messageId);
			activity.startActivity(intent);
		}
	}

	public static void openPrivateChat(Activity activity, String userName, final long userId,
			final int threadId, final int threadType)
	{
		// Delegates with startGame false and a null game, so the chat screen still receives every
		// extra, the game one holding null.
		openPrivateChatWithGame(activity, userName, userId, threadId, threadType, false, null);
	}

	/**
	 * The chat with startGame set starts the game (its Play): the chat sends the game's start.
	 */
	public static void openPrivateChatWithGame(Activity activity, String userName, final long userId,
			final int threadId, final int threadType, final boolean startGame, final Game game)
	{
		if (Utils.isOnline(activity))
		{
			Intent intent = new Intent(activity, PrivateMessageActivity.class);
			intent.putExtra("userID", userId);
			intent.putExtra("userName", userName);
			intent.putExtra("threadID", threadId);
			intent.putExtra("threadType", threadType);
			intent.putExtra("startGame", startGame);
			intent.putExtra("game", game);
			activity.startActivity(intent);
		}
	}

	/**
	 * Sends the thread extras and "quote" but no "startGame" or "game", so the chat screen gets
	 * its own defaults for those.
	 */
	public static void openPrivateChatWithQuote(BaseActivity activity, String userName, final long userId,
			final int threadId, final int threadType, final String quote)
	{
		if (Utils.isOnline(activity))
		{
			Intent intent = new Intent(activity, PrivateMessageActivity.class);
			intent.putExtra("userID", userId);
			intent.putExtra("userName", userName);
			intent.putExtra("threadID", threadId);
			intent.putExtra("threadType", threadType);
			intent.putExtra("quote", quote);
			activity.startActivity(intent);
		}
	}



	public static void openVeem(BaseActivity activity, UserThread userThread)
	{
		VeemPreviewDialogBox veemPreviewDialogBox = new VeemPreviewDialogBox();
		Bundle b = new Bundle();
		b.putString("veemID", userThread.getLastMessage().getContent());
		// Only types 4 and 2 are forwarded; any other type leaves the Bundle without a "type" key,
		// so the dialog falls back to its default.
		if (userThread.getLastMessage().getType() == 4)
		{
			b.putInt("type", 4);
		}
		else if (userThread.getLastMessage().getType() == 2)
		{
			b.putInt("type", 2);
		}
		// Public messages also carry the caster, the id as text: user id 42 goes in as "42".
		if (Status.isPublic(userThread.getLastMessage().getStatus()))
		{
			b.putBoolean("fromEllariaCast", true);
			b.putString("caster_name", userThread.getUserName());
			b.putString("caster_id", String.valueOf(userThread.getUserId()));
		}
		veemPreviewDialogBox.setArguments(b);
		// DialogFragment.show throws IllegalStateException after the activity has saved its state;
		// the dialog is then just not shown.
		try
		{
			veemPreviewDialogBox.show(activity.getSupportFragmentManager(), "");
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each of the three calls below runs only when a user id is stored (signed in). Without one, no
	 * request is sent: UserInstance reads a missing id as "1".
	 */
	public static void setOnline()
	{
		// THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of queuing on AsyncTask's
		// serial default; each call builds a new task because an AsyncTask instance can execute
		// only once.
		if (!Utils.readStringFromSettings("uid", "-1").equals("-1"))
			new AsyncIsOnline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OFFLINE, ONLINE);
	}

	public static void setChatRoomOnline(String userId)
	{
		if (!Utils.readStringFromSettings("uid", "-1").equals("-1"))
			new AsyncIsOnline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, ONLINE);
	}

	public static void setOffline()
	{
		if (!Utils.readStringFromSettings("uid", "-1").equals("-1"))
			new AsyncIsOnline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OFFLINE, OFFLINE);
	}

	public static void openImagePicker(BaseActivity activity, Fragment fragment){
		if(Utils.hasVeemPermissions(activity))
		{
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// With a fragment the result goes to that fragment's onActivityResult; with null it
			// goes to the activity's.
			if(fragment == null)
				activity.startActivityForResult(intent, PICK_IMAGE_FROM_GALLERY);
			else
				fragment.startActivityForResult(intent, PICK_IMAGE_FROM_GALLERY);
		}
	}

	public static void showOuter(long userId, final String message, String userName,
			String number, int roomType, Game game)
	{
		// The application context lets this run without an activity; each call sends the service a
		// new start intent.
		Intent startIntent = new Intent(EllariaApplication.getInstance().getApplicationContext(),
				WindowFloatingService.class);
		startIntent.putExtra("userId", userId);
		startIntent.putExtra("message", message);
		startIntent.putExtra("userName", userName);
		startIntent.putExtra("roomType", roomType);
		startIntent.putExtra("game", game);
		EllariaApplication.getInstance().getApplicationContext().startService(startIntent);

	}

	public static void openComicCamera(BaseActivity activity){
		if(Utils.hasVeemPermissions(activity))
		{
			Intent intent = new Intent(activity,NewCameraActivity.class);
			activity.startActivity(intent);
		}
	}
}
