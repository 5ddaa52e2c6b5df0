/*
 * Static view helpers with no shared state: dp and screen sizes read from the application
 * context's display metrics, an OK-only dialog builder, snackbars (one of which opens a Facebook
 * share dialog for a chat room link), keyboard hiding, bitmap capture and merging, a capture saved
 * as a JPEG and handed to the system share chooser, and bulk setters for click listeners and sizes
 * over lists of views. The capture methods size their bitmaps from the view's current width and
 * height, so they need a view that has been laid out.
 */
package in.ellaria.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Static helpers for sizes, dialogs, snackbars, the keyboard and screenshots. The size helpers
 * that take no Context use the application context.
 */
public class ViewUtils
{

	public static float convertDpToPixel(float dp, String tag)
	{
		DisplayMetrics metrics = EllariaApplication.getAppContext().getResources().getDisplayMetrics();
		// densityDpi over 160 is the scale from dp to px; at 480 dpi, 10 dp gives 10 × 3 = 30 px.
		// Float division keeps fractional scales such as 1.5 at 240 dpi.
		float px = dp * (metrics.densityDpi / 160f);
		Utils.Log(tag, "dp " + dp + " = px " + px);
		return px;
	}

	public static int getScreenWidthInPx()
	{
		return EllariaApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightInPx()
	{
		return EllariaApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * height less the status bar and the action bar.
	 */
	public static int getNetoScreenHeight(int height)
	{
		Context context = EllariaApplication.getAppContext();
		int result = 0;

		// Looks up the platform's status bar dimen by name; when it is absent the id is 0 and the
		// status bar subtracts nothing.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = context.getResources().getDimensionPixelSize(resourceId);
		}

		TypedValue tvalue = new TypedValue();
		// The action bar height is subtracted only if the theme resolves actionBarSize, converted
		// to pixels from its stored dimension. Example: a height of 1920 with a 72 px status bar
		// and a 168 px action bar gives 1680.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tvalue, true))
		{
			result += TypedValue.complexToDimensionPixelSize(tvalue.data, context.getResources().getDisplayMetrics());
		}

		return height - result;
	}

	/**
	 * A message with one OK button that runs onOk. Call show() on it.
	 */
	public static AlertDialog getSimpleAlertDialog(Context context, String message, DialogInterface.OnClickListener onOk)
	{
		return new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk)
				.create();
	}

	public static Snackbar getSnackbar(View view, String text, int duration)
	{
		return Snackbar.make(view, text, duration);
	}

	/**
	 * Offers to share the chat room (roomId) of the liked message on Facebook.
	 */
	public static void showSnackbar(View coordinatorLayout, final BaseActivity activity, final String msg,
			String name, final String roomId)
	{
		// The share dialog opens only if the user taps SHARE before the long snackbar goes away.
		Snackbar.make(coordinatorLayout, "Share " + name + "'s chat with your friends?", Snackbar.LENGTH_LONG)
				.setAction("SHARE", new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The link carries roomId as its id query parameter and msg as the
						// description shown with it.
						ShareLinkContent content = new ShareLinkContent.Builder()
								.setContentUrl(Uri.parse("chatapp.example/mychat?id=" + roomId))
								.setContentDescription(msg)
								.build();
						ShareDialog.show(activity, content);
					}
				})
				.show();
	}

	public static void hideSoftKeyboard(Activity activity)
	{
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to pass, so nothing is hidden.
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * A new bitmap: base with overlay stretched over the whole of it.
	 */
	public static Bitmap mergeOverlay(Bitmap base, Bitmap overlay)
	{
		// The result is always ARGB_8888 at the base's size, whatever the configs of the two
		// inputs.
		Bitmap merged = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(merged);
		canvas.drawBitmap(base, 0, 0, null);
		// A null source rect takes the whole overlay and scales it into the destination, so an
		// overlay of another size or aspect ratio is stretched to cover the base.
		canvas.drawBitmap(overlay, null, new Rect(0, 0, base.getWidth(), base.getHeight()), null);
		return merged;
	}

	/**
	 * What the view shows. With fromDrawingCache the view's drawing cache is copied, otherwise the
	 * view is drawn anew.
	 */
	public static Bitmap screenShotOverlay(View view, boolean fromDrawingCache)
	{
		if (fromDrawingCache)
		{
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			Bitmap cache = view.getDrawingCache();
			// The copy is taken before destroyDrawingCache releases the cache; a null cache falls
			// through to drawing the view anew below.
			Bitmap bitmap = cache != null ? Bitmap.createBitmap(cache) : null;
			view.destroyDrawingCache();
			// Caching is switched off again so the view keeps no cache after the call.
			view.setDrawingCacheEnabled(false);
			if (bitmap != null)
			{
				return bitmap;
			}
		}
		// Bitmap.createBitmap throws IllegalArgumentException for a width or height of 0, so the
		// view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Saves what root shows as a JPEG in the image folder and offers it to the share chooser.
	 */
	public static void screenShotWithShare(View root, Activity activity)
	{
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));

		File mediaFile = new File(Utils.getImageStorgeDir(activity), Utils.generateImageName() + ".jpg");
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(mediaFile);
			// JPEG at quality 90; when compress reports failure the partial file is deleted and
			// nothing is shared.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
			{
				mediaFile.delete();
				return;
			}
		}
		catch (IOException e)
		{
			// Any I/O failure, such as the file not being creatable, deletes the file and returns
			// without sharing; the finally block still runs.
			e.printStackTrace();
			mediaFile.delete();
			return;
		}
		finally
		{
			// Runs on every path, including the early returns, so an opened stream is always
			// closed.
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached only after a successful write. The read grant flag lets the app picked in the
		// chooser open the file's URI.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mediaFile));
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(share, "Share screenshot with:"));
	}

	public static void setViewsOnClickListener(List<View> views, View.OnClickListener listener)
	{
		for (View view : views)
		{
			// The same listener instance goes on every view, so it must tell them apart by the
			// View it is given.
			view.setOnClickListener(listener);
		}
	}

	public static void setViewsWidthHeight(List<View> views, int width, int height)
	{
		for (View view : views)
		{
			// Each view must already have layout params, e.g. from being inflated into a parent;
			// they are changed in place and set back so a new layout is requested.
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
		}
	}
}
