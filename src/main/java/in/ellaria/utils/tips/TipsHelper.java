/*
 * Shows a hint tooltip anchored to a view and, once the tooltip is dismissed, saves a true boolean
 * setting for the hint's type. The caller picks a type constant and passes the title and text,
 * usually the matching constants here. showHintWithText inflates the tooltip layout, fills it and
 * shows it in the given container. The dismiss listener then hands the type to
 * afterDismissTipAction, which maps it to its flag key.
 */
package in.ellaria.utils.tips;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenchtose.tooltip.Tooltip;
import com.fenchtose.tooltip.TooltipAnimation;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.utils.Utils;

public class TipsHelper {

	public static final int TYPE_REPLY = 1;
	public static final int TYPE_FEED = 2;
	public static final int TYPE_POST = 3;
	public static final int TYPE_PM = 4;
	public static final int TYPE_SEARCH = 5;
	public static final int TYPE_ONLINE = 6;
	/**
	 * No flag key matches this type, so dismissing a sponsored tip saves no setting.
	 */
	public static final int TYPE_SPONSORED = 7;

	/**
	 * These keys are saved as true when the tip of the matching type is dismissed.
	 */
	public static final String FLAG_TIP_SHOW_REPLY = "reply_tip";
	public static final String FLAG_TIP_SHOW_FEED = "feed_tip";
	public static final String FLAG_TIP_SHOW_POST = "post_tip";
	public static final String FLAG_TIP_SHOW_PM = "pm_tip";
	public static final String FLAG_TIP_SEARCH = "search_tip";
	public static final String FLAG_TIP_SHOW_ONLINE = "online_tip";

	public static final String TIP_TITLE_ONLINE = "Welcome to Online!";
	public static final String TIP_TITLE_FEED = "Welcome to your feed!";
	public static final String TIP_TITLE_POST = "Share in the moment";
	public static final String TIP_TITLE_PM = "Chat in the moment";

	public static final String TIP_TEXT_SPONSORED = "Sponsored status dare";
	public static final String TIP_TEXT_REPLY = "Tap to reply and quote.";
	public static final String TIP_TEXT_FEED = "See posts in the past 24 hours from people you follow.";
	public static final String TIP_TEXT_POST = "Your posts are automatically deleted after 24 hours.";
	public static final String TIP_TEXT_SEARCH = "Tap to discover new friends";
	public static final String TIP_TEXT_PM = "Private messages are automatically deleted after 24 hours.";
	public static final String TIP_TEXT_ONLINE = "See who\u2019s online from people you follow and suggestions based on your interests.";

	/**
	 * A null title hides the title view; any non-null title, even an empty one, is shown.
	 */
	public static void showHintWithText(final int type, BaseActivity baseActivity, View anchorView, String title,
			final String text, ViewGroup viewGroup) {

		View rootView = baseActivity.getLayoutInflater().inflate(R.layout.tooltip_textview, viewGroup, false);

		final TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_tip_title);
		TextView tvContent = (TextView) rootView.findViewById(R.id.tv_tip_content);

		if (title != null) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setTypeface(ApplicationProperties.fontRobotoMedium);
			// Title and content are both set to 70% of screen width so they line up; on a 1080px
			// screen each gets (int)(1080 * 0.7) = 756px.
			tvContent.getLayoutParams().width = (int) (baseActivity.getScreenWidthPx() * 0.7);
			tvTitle.getLayoutParams().width = (int) (baseActivity.getScreenWidthPx() * 0.7);
			tvTitle.setText(title);
		} else {
			// The text is cleared and the view set to GONE so it takes no space; setPadding takes
			// pixels, so the 8 on each side does not scale with screen density.
			tvTitle.setText("");
			tvTitle.setVisibility(View.GONE);
			tvContent.setPadding(8, 8, 8, 8);
		}

		tvContent.setTypeface(ApplicationProperties.fontRobotoLight);
		tvContent.setText(text);

		// Tooltip library position code for the anchor side
		int position = 3;
		// Only private-message tips use code 1; every other type keeps 3.
		if (type == TYPE_PM)
			position = 1;

		final Tooltip customTooltip = new Tooltip.Builder(baseActivity).anchor(anchorView, position)
				.animate(new TooltipAnimation(4, 400)).autoAdjust(true).withPadding(6)
				.content(rootView).cancelable(true)
				.withTip(new Tooltip.Tip(16, 16, ContextCompat.getColor(baseActivity, R.color.accent), 4))
				.withListener(new Tooltip.Listener() {
					@Override
					public void onDismissed() {
						// type must be final here because the anonymous listener captures it.
						afterDismissTipAction(type);
					}
				}).into(viewGroup).show();

		rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the content dismisses the tooltip, which in turn fires onDismissed and
				// saves the flag.
				customTooltip.dismiss(true);
			}
		});
	}

	private static void afterDismissTipAction(int type) {
		// TYPE_SPONSORED and any unknown type fall through to default and write nothing.
		switch (type) {
		case TYPE_REPLY:
			Utils.saveBooleanToSettings(FLAG_TIP_SHOW_REPLY, true);
			break;
		case TYPE_FEED:
			Utils.saveBooleanToSettings(FLAG_TIP_SHOW_FEED, true);
			break;
		case TYPE_POST:
			Utils.saveBooleanToSettings(FLAG_TIP_SHOW_POST, true);
			break;
		case TYPE_PM:
			Utils.saveBooleanToSettings(FLAG_TIP_SHOW_PM, true);
			break;
		case TYPE_SEARCH:
			Utils.saveBooleanToSettings(FLAG_TIP_SEARCH, true);
			break;
		case TYPE_ONLINE:
			Utils.saveBooleanToSettings(FLAG_TIP_SHOW_ONLINE, true);
			break;
		default:
			break;
		}
	}

}
