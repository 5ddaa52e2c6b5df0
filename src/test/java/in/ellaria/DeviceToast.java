package in.ellaria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's text toast as a device builds it for an app targeting API 25 (robolectric.properties
 * names it): with its view, which the app restyles through Toast.getView().
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast
{
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration)
	{
		Toast toast = new Toast(context);
		toast.setDuration(duration);
		View view = LayoutInflater.from(context).inflate(com.android.internal.R.layout.transient_notification, null);
		toast.setView(view);
		toast.setText(text);
		((TextView) view.findViewById(android.R.id.message)).setText(text);
		return toast;
	}
}
