package in.ellaria.activitys;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import in.ellaria.R;
import in.ellaria.model.SmsCategory;
import in.ellaria.sms.SmsCategoryFragment;
import in.ellaria.sms.suggest.SmsSuggestionActivity;
import in.ellaria.utils.UserInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsActivityPagesTest
{
	@Test
	public void pickingACategoryThenAMessageLeadsToTheContactsPage()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);

		SmsActivity sms = Robolectric.buildActivity(SmsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) sms.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());

		// the categories as SecretSmsRequests hands them to the first page
		SmsCategoryFragment categories = (SmsCategoryFragment) fragmentAt(sms, pager, 0);
		categories.onPreLoadedMessagesDone(true, new ArrayList<>(Arrays.asList(
				new SmsCategory("Love", new ArrayList<>(Arrays.asList("I miss you", "Coffee later?")), "#e91e63", false, false),
				new SmsCategory("Discover", new ArrayList<String>(), "#2196f3", true, false))));

		clickRow(fragmentAt(sms, pager, 0), R.id.rv_sms_categories, 1, R.id.tv_sms_category);
		assertEquals(SmsSuggestionActivity.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());

		clickRow(fragmentAt(sms, pager, 0), R.id.rv_sms_categories, 0, R.id.tv_sms_category);
		assertEquals(1, pager.getCurrentItem());

		RecyclerView messages = clickRow(fragmentAt(sms, pager, 1), R.id.rv_sms_messages, 1, R.id.tv_sms_message);
		assertEquals(2, messages.getAdapter().getItemCount());
		// no contact yet, so the contacts page comes next
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Coffee later?", ((EditText) fragmentAt(sms, pager, 3).getView().findViewById(R.id.et_chosen_message)).getText().toString());
	}

	private static Fragment fragmentAt(SmsActivity sms, ViewPager pager, int position)
	{
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	private static RecyclerView clickRow(Fragment page, int listId, int position, int viewId)
	{
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) page.getView().findViewById(listId);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}
}
