package in.ellaria.activitys;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageAdapter;
import in.ellaria.database.DatabaseManager;
import in.ellaria.utils.UserInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static in.ellaria.TestSupport.call;
import static in.ellaria.TestSupport.handShakeDone;
import static in.ellaria.TestSupport.idle;
import static in.ellaria.TestSupport.other;
import static in.ellaria.TestSupport.signUpInApp;
import static in.ellaria.activitys.privateMessage.ChatJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own chat room: made on ChatRoomActivity, kept as a favourite room thread, talked in with its followers. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomJobsTest
{
	private Application app;

	@Before
	public void handShake() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		handShakeDone();
	}

	@Test
	public void aNewRoomOpensAsAFavouriteRoomThreadWhereItsFollowersTalk() throws Exception
	{
		String me = signUpInApp("max_room");
		long fan = other("ned_fan");
		ChatRoomActivity create = show(new Intent(app, ChatRoomActivity.class));
		assertEquals("Create chat", ((TextView) create.findViewById(R.id.toolbar_chat_room_btn_open)).getText().toString());

		create.findViewById(R.id.toolbar_chat_room_btn_open).performClick();
		waitFor(() -> create.isFinishing());
		long room = UserInstance.getInstance().getChatRoom().getId();
		Intent opened = shadowOf(create).getNextStartedActivity();
		assertEquals(PrivateMessageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(room, opened.getLongExtra("userID", -1));
		assertEquals(2, opened.getIntExtra("threadType", -1));
		// the room's thread: a chat room (type 2), marked favourite (bit 2)
		waitFor(() -> count("SELECT * FROM THREADS2 WHERE SOURCE_ID=" + room + " AND TYPE=2 AND (FAVORITE & 2)=2") == 1);

		// a follower talks in the room; the owner gets it in the room's thread
		call("follow/follow.php", "me", "" + fan, "userId", "" + room, "follow", "2");
		call("sendPrivateMessage.php", "me", "" + fan, "targetUserId", "" + room, "message", "hello room");
		PrivateMessageActivity chat = Robolectric.buildActivity(PrivateMessageActivity.class, opened).setup().get();
		EllariaApplication.getInstance().receiveMessagesFromServer();
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);
		waitFor(() -> list.getAdapter().getItemCount() > 0
				&& "hello room".equals(((PrivateMessageAdapter) list.getAdapter()).getImArrayList().get(list.getAdapter().getItemCount() - 1).getContent()));
		assertEquals(1, count("SELECT * FROM IM_TABLE I JOIN THREADS2 T ON I.THREAD_ID=T.ID WHERE T.SOURCE_ID=" + room + " AND I.CONTENT='hello room'"));

		// the owner answers in the room; the follower gets it from the room
		((TextView) chat.findViewById(R.id.edit_comment)).setText("welcome");
		chat.findViewById(R.id.btn_send).performClick();
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains("\"welcome\""));
		assertTrue(call("messaging/receiveMessages.php", "me", "" + fan).contains("\"source_user_id\":" + room));

		// the room's own screen, from the chat's toolbar: its info, for its admin
		chat.findViewById(R.id.toolbar_subtitle).performClick();
		Intent info = shadowOf(chat).getNextStartedActivity();
		assertEquals(ChatRoomActivity.class.getName(), info.getComponent().getClassName());
		ChatRoomActivity screen = show(info);
		assertEquals("Delete chat", ((TextView) screen.findViewById(R.id.toolbar_chat_room_btn_open)).getText().toString());
		waitFor(() -> ((TextView) screen.findViewById(R.id.room_followers)).getText().toString().equals("1 followers"));
	}

	/** The room screen, started but not drawn: drawn under this host, it asks for frames without end and the looper never idles. */
	private static ChatRoomActivity show(Intent intent) throws Exception
	{
		ChatRoomActivity screen = Robolectric.buildActivity(ChatRoomActivity.class, intent).create().start().postCreate(null).resume().get();
		idle();
		return screen;
	}

	private int count(String sql)
	{
		try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery(sql, null))
		{
			return c.getCount();
		}
	}
}
