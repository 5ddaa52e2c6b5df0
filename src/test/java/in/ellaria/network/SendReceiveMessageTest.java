/*
 * Signs in as one user and sends a text to a second user through AsyncSendMessage. It then
 * switches to the second user and fetches with AsyncReceiveMessages, expecting the text exactly
 * once with its sender intact. After the app's newMessagesArrived handler stores and confirms the
 * batch, repeated fetches must come back empty. Both tasks report through the Answers callback
 * object, whose fields stay null until the matching callback fires.
 */
package in.ellaria.network;

import in.ellaria.EllariaApplication;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.im.AsyncReceiveMessages;
import in.ellaria.im.AsyncSendMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static in.ellaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A text sent through AsyncSendMessage reaches the other user through AsyncReceiveMessages, once. */
@RunWith(RobolectricTestRunner.class)
public class SendReceiveMessageTest
{
	private EllariaApplication app;

	@Before
	public void handShake() throws Exception
	{
		app = EllariaApplication.getInstance();
		handShakeDone();
	}

	@Test
	public void aTextReachesItsRecipientOnce() throws Exception
	{
		long alice = other("alice_im"), bob = other("bob_im");

		UserInstance.getInstance(app).saveCredentials(String.valueOf(alice), "alice_im", "alice_im@mail.example", "1");
		Answers sent = new Answers();
		// The content carries <, > and &, so the check below shows the text arrives unchanged
		// after the trip to the server and back.
		new AsyncSendMessage(sent, app).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
				new PrivateMessage(1, alice, bob, "alice_im", 1, 0, false, "hi <bob> & all", "2026-01-01 10:00:00", 7));
		waitFor(() -> sent.sent != null);
		assertTrue(sent.sent);

		// Switching credentials to bob makes the fetch below run as the recipient.
		UserInstance.getInstance().saveCredentials(String.valueOf(bob), "bob_im", "bob_im@mail.example", "1");
		ArrayList<PrivateMessage> got = receive(bob);
		assertEquals(1, got.size());
		assertEquals("hi <bob> & all", got.get(0).getContent());
		assertEquals(alice, (long) got.get(0).getSourceUserId());

		// the app stores what arrived and confirms it; then the server gives it no more
		app.newMessagesArrived(true, got);
		// Up to 40 further fetches give the confirmation time to reach the server; the loop stops
		// at the first empty answer.
		for (int i = 0; i < 40 && !got.isEmpty(); i++)
			got = receive(bob);
		assertTrue(got.isEmpty());
	}

	/**
	 * Runs one fetch for the user id me on the receive executor, waits until newMessagesArrived
	 * reports, and returns that list.
	 */
	private ArrayList<PrivateMessage> receive(long me) throws Exception
	{
		Answers answers = new Answers();
		AsyncReceiveMessages task = new AsyncReceiveMessages();
		task.dataBaseCallbacks = answers;
		task.executeOnExecutor(AsyncTask.RECEIVE_MESSAGES_SERIAL_EXECUTOR, String.valueOf(me));
		waitFor(() -> answers.arrived != null);
		return answers.arrived;
	}

	private static class Answers implements DatabaseCallbacks
	{
		/**
		 * Boolean rather than boolean, so null can mean no answer yet and waitFor can tell it
		 * apart from a failed send.
		 */
		Boolean sent;
		ArrayList<PrivateMessage> arrived;

		@Override
		public void messageSendResponse(boolean isSuccess, PrivateMessage privateMessage)
		{
			sent = isSuccess;
		}

		@Override
		public void newMessagesArrived(boolean isSuccess, ArrayList<PrivateMessage> privateMessages)
		{
			arrived = privateMessages;
		}

		@Override
		public void loadMessagesDone(boolean isSuccess, ArrayList<PrivateMessage> privateMessages, int counter)
		{
		}

		@Override
		public void addMessageToDBDone(boolean isSuccess, PrivateMessage privateMessage, boolean exists)
		{
		}
	}
}
