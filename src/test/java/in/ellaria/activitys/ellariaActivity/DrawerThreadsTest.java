package in.ellaria.activitys.ellariaActivity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;
import in.ellaria.services.EllariaService;
import in.ellaria.utils.UserInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerThreadsTest
{
	@Test
	public void drawerListsTheLoadedThreadsAndOpensTheTappedChat()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);

		// the main screen binds to its running EllariaService
		EllariaService service = Robolectric.buildService(EllariaService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EllariaService.class), service.onBind(null));

		EllariaActivity main = Robolectric.buildActivity(EllariaActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// as DB_LoadUserThreads hands the threads to the main screen
		ArrayList<UserThread> threads = new ArrayList<>();
		threads.add(new UserThread(77, "dana", 12, 3, "2026-01-01 10:00:00", true, 1,
				new PrivateMessage(1L, 77L, 5L, "dana", 1, 0, false, "see you soon", "2026-01-01 10:00:00", 4), 0));
		main.usersThreadsLoaded(true, threads);
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
		list.measure(0, 0);
		list.layout(0, 0, 800, 1920);
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("dana", ((TextView) row.findViewById(R.id.tv_thread_name)).getText().toString());
		assertEquals("see you soon", ((TextView) row.findViewById(R.id.tv_thread_last_message)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.tv_thread_counter)).getText().toString());

		row.performClick();
		Intent chat = shadowOf(main).getNextStartedActivity();
		while (chat != null && (chat.getComponent() == null || !PrivateMessageActivity.class.getName().equals(chat.getComponent().getClassName())))
			chat = shadowOf(main).getNextStartedActivity();
		assertEquals(77L, chat.getLongExtra("userID", -1));
		assertEquals(12, chat.getIntExtra("threadID", -1));
		assertEquals(1, chat.getIntExtra("threadType", -1));
	}
}
