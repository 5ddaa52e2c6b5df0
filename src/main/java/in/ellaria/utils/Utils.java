package in.ellaria.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.squareup.okhttp.OkHttpClient;

import in.ellaria.ApplicationProperties;
import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.MainActivity;
import in.ellaria.database.Status;
import in.ellaria.model.PrivateMessage;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers used all over the app: settings on the "Prefs" file, logging, the OkHttp client,
 * storage folders, permissions, notifications, sounds and sharing.
 *
 * The settings forms without a Context use EllariaApplication.getAppContext(), so they read and
 * write the same "Prefs" file as the forms with one, and as the code that opens "Prefs" directly.
 */
public class Utils
{

	private static final String INVITE_LINK = "https://play.google.com/store/apps/details?id=in.ellaria";

	private static final String APP_LINK = "https://chatapp.example/";

	private static final String NOTIFICATION_CHANNEL = "messages";

	/**
	 * The id GcmIntentService.cancelNotification clears when a chat or the main screen opens.
	 */
	private static final int NOTIFICATION_MESSAGES = 119;

	/**
	 * A cached profile or room photo is reloaded from the server at most once a day.
	 */
	private static final long PROFILE_PHOTO_REFRESH_MILLIS = TimeUnit.DAYS.toMillis(1);

	private static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final Random RANDOM = new Random();

	private static MediaActionSound mShutterSound;

	//////////////// Log ///////////////////////

	/**
	 * Writes only when ApplicationProperties.DEBUG is on.
	 */
	public static void Log(String tag, String msg)
	{
		if (ApplicationProperties.DEBUG)
		{
			android.util.Log.d(tag, msg);
		}
	}

	public static void Log(String tag, String msg, String msg2)
	{
		if (ApplicationProperties.DEBUG)
		{
			android.util.Log.d(tag, msg + " " + msg2);
		}
	}

	//////////////// Network ///////////////////////

	/**
	 * Connected or connecting. Shows nothing to the user.
	 */
	public static boolean isOnline(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * A new client on each call, so a task may change the timeouts of the one it gets without
	 * touching the others. Connections are pooled across all of them.
	 */
	public static OkHttpClient getDefaultClient()
	{
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(15, TimeUnit.SECONDS);
		client.setReadTimeout(30, TimeUnit.SECONDS);
		client.setWriteTimeout(30, TimeUnit.SECONDS);
		return client;
	}

	/**
	 * For requests whose answers are slow to come, such as long lists.
	 */
	public static OkHttpClient getLongClient()
	{
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(30, TimeUnit.SECONDS);
		client.setReadTimeout(90, TimeUnit.SECONDS);
		client.setWriteTimeout(90, TimeUnit.SECONDS);
		return client;
	}

	//////////////// Settings ///////////////////////

	private static SharedPreferences getSettings(Context context)
	{
		return context.getSharedPreferences(ApplicationProperties.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean readBooleanFromSettings(Context context, String key, boolean defaultValue)
	{
		return getSettings(context).getBoolean(key, defaultValue);
	}

	public static boolean readBooleanFromSettings(String key, boolean defaultValue)
	{
		return readBooleanFromSettings(EllariaApplication.getAppContext(), key, defaultValue);
	}

	public static void saveBooleanToSettings(Context context, String key, boolean value)
	{
		getSettings(context).edit().putBoolean(key, value).apply();
	}

	public static void saveBooleanToSettings(String key, boolean value)
	{
		saveBooleanToSettings(EllariaApplication.getAppContext(), key, value);
	}

	public static int readIntegerFromSettings(Context context, String key, int defaultValue)
	{
		return getSettings(context).getInt(key, defaultValue);
	}

	public static int readIntegerFromSettings(String key, int defaultValue)
	{
		return readIntegerFromSettings(EllariaApplication.getAppContext(), key, defaultValue);
	}

	public static void saveIntToSettings(Context context, String key, int value)
	{
		getSettings(context).edit().putInt(key, value).apply();
	}

	public static void saveIntToSettings(String key, int value)
	{
		saveIntToSettings(EllariaApplication.getAppContext(), key, value);
	}

	public static long readLongFromSettings(Context context, String key, long defaultValue)
	{
		return getSettings(context).getLong(key, defaultValue);
	}

	public static long readLongFromSettings(String key, long defaultValue)
	{
		return readLongFromSettings(EllariaApplication.getAppContext(), key, defaultValue);
	}

	public static void saveLongToSettings(Context context, String key, long value)
	{
		getSettings(context).edit().putLong(key, value).apply();
	}

	public static void saveLongToSettings(String key, long value)
	{
		saveLongToSettings(EllariaApplication.getAppContext(), key, value);
	}

	public static String readStringFromSettings(Context context, String key, String defaultValue)
	{
		return getSettings(context).getString(key, defaultValue);
	}

	public static String readStringFromSettings(String key, String defaultValue)
	{
		return readStringFromSettings(EllariaApplication.getAppContext(), key, defaultValue);
	}

	public static void saveStringToSettings(Context context, String key, String value)
	{
		getSettings(context).edit().putString(key, value).apply();
	}

	public static void saveStringToSettings(String key, String value)
	{
		saveStringToSettings(EllariaApplication.getAppContext(), key, value);
	}

	/**
	 * True when the main screen has not been opened for more than 24 hours, or never.
	 */
	public static boolean isAppNotOpened24hours()
	{
		long lastOpen = readLongFromSettings(ApplicationProperties.LAST_OPEN_TIME, 0);
		return new Date().getTime() - lastOpen > TimeUnit.HOURS.toMillis(24);
	}

	//////////////// Photo links ///////////////////////

	/**
	 * The photo link last stored for this user, or defaultUrl.
	 */
	public static String readPhotoLink(String userId, String defaultUrl)
	{
		return EllariaApplication.getAppContext().getSharedPreferences(ApplicationProperties.PREFS_PHOTO_LINKS, Context.MODE_PRIVATE)
				.getString(userId, defaultUrl);
	}

	public static void savePhotoLink(String userId, String url)
	{
		EllariaApplication.getAppContext().getSharedPreferences(ApplicationProperties.PREFS_PHOTO_LINKS, Context.MODE_PRIVATE)
				.edit().putString(userId, url).apply();
	}

	/**
	 * True when the photo of this user or room was last reloaded more than a day ago, or never.
	 */
	public static boolean shouldUpdateProfilePhoto(Context context, long id)
	{
		long lastUpdate = context.getSharedPreferences(ApplicationProperties.PREFS_USERIDS, Context.MODE_PRIVATE)
				.getLong(String.valueOf(id), 0);
		return new Date().getTime() - lastUpdate > PROFILE_PHOTO_REFRESH_MILLIS;
	}

	public static void saveUpdateProfilePhotoDate(Context context, long id, long millis)
	{
		context.getSharedPreferences(ApplicationProperties.PREFS_USERIDS, Context.MODE_PRIVATE)
				.edit().putLong(String.valueOf(id), millis).apply();
	}

	//////////////// User ///////////////////////

	/**
	 * The placeholder account: no user id is stored (UserInstance then reads "1").
	 */
	public static boolean isTestUser()
	{
		return UserInstance.getInstance().getmUserId().equals("1");
	}

	/**
	 * Country ISO code of the SIM, else of the network, in upper case; null when neither is known.
	 */
	public static String getUserCountry()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) EllariaApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2)
			{
				return simCountry.toUpperCase(Locale.US);
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
			{
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2)
				{
					return networkCountry.toUpperCase(Locale.US);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static int getAge(Date birthday)
	{
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)))
		{
			age--;
		}
		return age;
	}

	//////////////// Storage ///////////////////////

	/**
	 * Pictures/<app name>, created when missing. Photos and veem images are kept here, and the
	 * media scan callbacks tell them from audio by the "Pictures" in this path.
	 */
	public static File getImageStorgeDir(Context context)
	{
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				context.getString(R.string.app_name));
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		return dir;
	}

	public static File getImageStorgeDir()
	{
		return getImageStorgeDir(EllariaApplication.getAppContext());
	}

	/**
	 * Recorded (.wav) and downloaded (.mp3) audio, in the external cache under <app name>/audio.
	 * Created when missing.
	 */
	public static File getAudioStorgeDir(Context context)
	{
		File dir = new File(getExternalCacheDir(context), context.getString(R.string.app_name) + File.separator + "audio");
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The same folder the sticker downloads write to: <external cache>/<app name>/stickers.
	 */
	public static File getStickersCacheDir(Context context)
	{
		return new File(context.getExternalCacheDir(), context.getString(R.string.app_name) + File.separator + "stickers");
	}

	private static File getExternalCacheDir(Context context)
	{
		File dir = context.getExternalCacheDir();
		if (dir == null)
		{
			dir = new File(context.getExternalFilesDir(null), "Cache");
		}
		return dir;
	}

	/**
	 * Letters and digits, ApplicationProperties.MAX_PHOTO_RANDOM_NAME_LENGTH long, e.g. "Kt1AxaGU".
	 */
	public static String generateImageName()
	{
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < ApplicationProperties.MAX_PHOTO_RANDOM_NAME_LENGTH; i++)
		{
			name.append(NAME_CHARS.charAt(RANDOM.nextInt(NAME_CHARS.length())));
		}
		return name.toString();
	}

	/**
	 * Copies src over dst. False when either file can't be read or written.
	 */
	public static boolean copy(File src, File dst)
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes c when it is not null; a failure to close is only printed.
	 */
	public static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The file path behind a file:// Uri, a media content:// Uri or a media document Uri from the
	 * picker; null when there is none.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if ("file".equalsIgnoreCase(uri.getScheme()))
		{
			return uri.getPath();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority()))
		{
			// The document id is "<type>:<row id>", e.g. "image:42".
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			Uri mediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1]));
			return getDataColumn(context, mediaUri);
		}
		if ("content".equalsIgnoreCase(uri.getScheme()))
		{
			return getDataColumn(context, uri);
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri)
	{
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null)
		{
			try
			{
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index >= 0 && cursor.moveToFirst())
				{
					path = cursor.getString(index);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * The image turned upright as its EXIF orientation says, scaled down so that its longer side is
	 * at most ApplicationProperties.PICTURE_MAX_SIZE. Null when it can't be decoded.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException
	{
		InputStream is = context.getContentResolver().openInputStream(photoUri);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, bounds);
		is.close();

		is = context.getContentResolver().openInputStream(photoUri);
		int orientation;
		try
		{
			orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		finally
		{
			is.close();
		}

		int sampleSize = 1;
		int longerSide = Math.max(bounds.outWidth, bounds.outHeight);
		while (longerSide / sampleSize > ApplicationProperties.PICTURE_MAX_SIZE)
		{
			sampleSize *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		is = context.getContentResolver().openInputStream(photoUri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		is.close();
		if (bitmap == null)
		{
			return null;
		}

		int degrees = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
		{
			degrees = 90;
		}
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
		{
			degrees = 180;
		}
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
		{
			degrees = 270;
		}
		if (degrees != 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (rotated != bitmap)
			{
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return bitmap;
	}

	//////////////// Permissions ///////////////////////

	/**
	 * Camera, microphone and storage, as a veem needs. Asks for the missing ones with
	 * ApplicationProperties.ELLARIA_PERMISSIONS_REQUEST and returns false.
	 */
	public static boolean hasVeemPermissions(Activity activity)
	{
		return hasPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, ApplicationProperties.ELLARIA_PERMISSIONS_REQUEST);
	}

	/**
	 * Storage. kind 2 is the screenshot, answered with MEMORY_PERMISSIONS_REQUEST_SCREENSHOT; any
	 * other kind with MEMORY_PERMISSIONS_REQUEST.
	 */
	public static boolean hasExternalMemoryPermissions(Activity activity, int kind)
	{
		int requestCode = kind == 2 ? ApplicationProperties.MEMORY_PERMISSIONS_REQUEST_SCREENSHOT
				: ApplicationProperties.MEMORY_PERMISSIONS_REQUEST;
		return hasPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	}

	public static boolean hasReadContactsPermission(Activity activity)
	{
		return hasPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS},
				ApplicationProperties.CONTACTS_PERMISSIONS_REQUEST);
	}

	public static boolean hasGetAccountsPermission(Activity activity)
	{
		return hasPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS},
				ApplicationProperties.GET_ACCOUNTS_PERMISSIONS_REQUEST);
	}

	private static boolean hasPermissions(Activity activity, String[] permissions, int requestCode)
	{
		ArrayList<String> missing = new ArrayList<>();
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
			{
				missing.add(permission);
			}
		}
		if (missing.isEmpty())
		{
			return true;
		}
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
		return false;
	}

	//////////////// Device ///////////////////////

	public static void playClick(Context context)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}

	public static void playShutter()
	{
		if (mShutterSound == null)
		{
			mShutterSound = new MediaActionSound();
			mShutterSound.load(MediaActionSound.SHUTTER_CLICK);
		}
		mShutterSound.play(MediaActionSound.SHUTTER_CLICK);
	}

	/**
	 * Silent or vibrate.
	 */
	public static boolean isDeviceOnMute(Context context)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}

	public static boolean isTablet(Context context)
	{
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Sets the medium Roboto face on the text of every tab.
	 */
	public static void changeTabsFont(TabLayout tabLayout)
	{
		ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
		for (int i = 0; i < tabStrip.getChildCount(); i++)
		{
			ViewGroup tab = (ViewGroup) tabStrip.getChildAt(i);
			for (int j = 0; j < tab.getChildCount(); j++)
			{
				View child = tab.getChildAt(j);
				if (child instanceof TextView)
				{
					((TextView) child).setTypeface(ApplicationProperties.fontRobotoMedium);
				}
			}
		}
	}

	//////////////// Notifications ///////////////////////

	/**
	 * One status-bar notification for newly arrived messages, shown only when the "notifications"
	 * setting is on; "messagesAlert" adds the sound. Invisible messages (type 100) and those the
	 * server sent without an alert are left out. Both kinds go under id 119. Private
	 * messages (isPrivate) from one sender open that chat through MainActivity (fromUserId,
	 * myUsername, roomType); from several senders, or public posts, they open the app.
	 */
	public static void generateNotifications(Context context, ArrayList<PrivateMessage> messages, boolean isPrivate)
	{
		if (!readBooleanFromSettings(context, ApplicationProperties.SETTINGS_NOTIFICATION, true))
		{
			return;
		}

		ArrayList<PrivateMessage> shown = new ArrayList<>();
		LinkedHashSet<Long> senders = new LinkedHashSet<>();
		for (PrivateMessage message : messages)
		{
			if (message.getType() == 100 || !message.isGenerateAlert())
			{
				continue;
			}
			if (isPrivate && Status.isPublic(message.getStatus()) && message.getChatRoomType() != 3)
			{
				continue;
			}
			long sourceUserId = message.getSourceUserId();
			shown.add(message);
			senders.add(sourceUserId);
		}
		if (shown.isEmpty())
		{
			return;
		}

		PrivateMessage last = shown.get(shown.size() - 1);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		String title;
		String text;
		if (isPrivate && senders.size() == 1)
		{
			long senderId = last.getSourceUserId();
			notificationIntent.putExtra("fromUserId", senderId);
			notificationIntent.putExtra("myUsername", last.getUserName());
			notificationIntent.putExtra("roomType", last.getChatRoomType());
			title = last.getUserName();
			text = shown.size() == 1 ? getNotificationText(last) : shown.size() + " new messages";
		}
		else if (isPrivate)
		{
			title = context.getString(R.string.app_name);
			text = shown.size() + " new messages from " + senders.size() + " friends";
		}
		else
		{
			title = context.getString(R.string.app_name);
			text = shown.size() == 1 ? last.getUserName() + " posted in your feed" : shown.size() + " new posts in your feed";
		}

		int flags = PendingIntent.FLAG_CANCEL_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
				.setSmallIcon(R.drawable.icon_white)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (readBooleanFromSettings(context, ApplicationProperties.SETTINGS_MESSAGES_ALERT, true))
		{
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}

		notificationManager.notify(NOTIFICATION_MESSAGES, builder.build());
	}

	/**
	 * Type 1 is text; type 4 a photo; type 2 a veem or a sticker.
	 */
	private static String getNotificationText(PrivateMessage message)
	{
		switch (message.getType())
		{
			case 1:
				return message.getContent();
			case 2:
				return message.isSticker() ? "sent you a sticker" : "sent you a Veem";
			case 4:
				return "sent you a photo";
			default:
				return "sent you a message";
		}
	}

	//////////////// Invites and sharing ///////////////////////

	/**
	 * Facebook's app invite dialog. The result comes back through callbackManager, which the
	 * activity feeds from onActivityResult.
	 */
	public static void inviteFriendsFbPopUp(final Activity activity, CallbackManager callbackManager)
	{
		if (AppInviteDialog.canShow())
		{
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(APP_LINK)
					.build();
			AppInviteDialog appInviteDialog = new AppInviteDialog(activity);
			appInviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>()
			{
				@Override
				public void onSuccess(AppInviteDialog.Result result)
				{
					MixpanelEllaria.with(activity).invitedFBFriends();
				}

				@Override
				public void onCancel()
				{
					MixpanelEllaria.with(activity).cancelFBFriends();
				}

				@Override
				public void onError(FacebookException e)
				{
					e.printStackTrace();
				}
			});
			appInviteDialog.show(content);
		}
	}

	/**
	 * A text invite with the app's store link, through the share chooser.
	 */
	public static void inviteFriends(Activity activity)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, "Join me on " + activity.getString(R.string.app_name) + ": " + INVITE_LINK);
		activity.startActivity(Intent.createChooser(share, "Invite friends with:"));
	}

	/**
	 * text followed by the store link, sent straight to WhatsApp when platform is "WhatsApp" (the
	 * chooser when WhatsApp is missing). Works from a service too.
	 */
	public static void inviteFriendsWhatsApp(Context context, String text, String platform)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text + "Join me on " + context.getString(R.string.app_name) + ": " + INVITE_LINK);
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startOnPlatform(context, share, platform, "Invite friends with:");
	}

	/**
	 * Shares the image with text, to WhatsApp when platform is "WhatsApp" (the chooser when
	 * WhatsApp is missing), else ("all") through the chooser.
	 */
	public static void shareImageOnPlatform(String platform, Activity activity, String text, String imagePath)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_TEXT, text);
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startOnPlatform(activity, share, platform, "Share with:");
	}

	private static void startOnPlatform(Context context, Intent share, String platform, String chooserTitle)
	{
		if (ApplicationProperties.WhatsApp.equals(platform))
		{
			share.setPackage("com.whatsapp");
			try
			{
				context.startActivity(share);
				return;
			}
			catch (ActivityNotFoundException e)
			{
				share.setPackage(null);
			}
		}
		Intent chooser = Intent.createChooser(share, chooserTitle);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
