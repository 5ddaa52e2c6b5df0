package in.ellaria.activitys;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.sms.suggest.SmsSuggestionActivity;
import in.ellaria.utils.UserInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsActivityPagesTest
{
	@Test
	public void serverCategoriesLeadToTheirMessagesThenToTheContactsPage() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);

		SmsActivity sms = Robolectric.buildActivity(SmsActivity.class).setup().get();
		ViewPager pager = (ViewPager) sms.findViewById(R.id.pager);
		RecyclerView categories = (RecyclerView) page(pager, 0).getView().findViewById(R.id.rv_sms_categories);
		for (int i = 0; i < 200 && categories.getAdapter().getItemCount() == 0; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// the stand-in's categories: Crush (the discover one), Friends, Funny
		assertEquals(3, categories.getAdapter().getItemCount());

		TextView crush = (TextView) row(categories, 0).findViewById(R.id.tv_sms_category);
		assertEquals("Crush", crush.getText().toString());
		crush.performClick();
		assertEquals(SmsSuggestionActivity.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());

		row(categories, 1).findViewById(R.id.tv_sms_category).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());

		RecyclerView messages = (RecyclerView) page(pager, 1).getView().findViewById(R.id.rv_sms_messages);
		assertEquals(3, messages.getAdapter().getItemCount());
		row(messages, 0).findViewById(R.id.tv_sms_message).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// no contact yet, so the contacts page comes next; the send page holds the message
		assertEquals(2, pager.getCurrentItem());
		assertEquals("You are the best friend anyone could have.",
				((EditText) page(pager, 3).getView().findViewById(R.id.et_chosen_message)).getText().toString());
	}

	private static Fragment page(ViewPager pager, int position)
	{
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	private static android.view.View row(RecyclerView list, int position)
	{
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}
}
