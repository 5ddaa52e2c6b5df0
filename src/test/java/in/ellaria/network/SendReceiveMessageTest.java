package in.ellaria.network;

import android.os.Looper;

import in.ellaria.EllariaApplication;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.im.AsyncReceiveMessages;
import in.ellaria.im.AsyncSendMessage;
import in.ellaria.model.HandShake;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A text sent through AsyncSendMessage reaches the other user through AsyncReceiveMessages, once. */
@RunWith(RobolectricTestRunner.class)
public class SendReceiveMessageTest
{
	private EllariaApplication app;

	@Before
	public void startServer() throws Exception
	{
		app = EllariaApplication.getInstance();
		StandIn.start();
		app.performHandShake();
		waitFor(() -> HandShake.getInstance().getCountryIso() != null);
	}

	@Test
	public void aTextReachesItsRecipientOnce() throws Exception
	{
		long alice = signUp("alice_im"), bob = signUp("bob_im");

		UserInstance.getInstance(app).saveCredentials(String.valueOf(alice), "alice_im", "alice_im@mail.example", "1");
		Answers sent = new Answers();
		new AsyncSendMessage(sent, app).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
				new PrivateMessage(1, alice, bob, "alice_im", 1, 0, false, "hi <bob> & all", "2026-01-01 10:00:00", 7));
		waitFor(() -> sent.sent != null);
		assertTrue(sent.sent);

		UserInstance.getInstance().saveCredentials(String.valueOf(bob), "bob_im", "bob_im@mail.example", "1");
		ArrayList<PrivateMessage> got = receive(bob);
		assertEquals(1, got.size());
		assertEquals("hi <bob> & all", got.get(0).getContent());
		assertEquals(alice, (long) got.get(0).getSourceUserId());

		// the app stores what arrived and confirms it; then the server gives it no more
		app.newMessagesArrived(true, got);
		for (int i = 0; i < 40 && !got.isEmpty(); i++)
			got = receive(bob);
		assertTrue(got.isEmpty());
	}

	private ArrayList<PrivateMessage> receive(long me) throws Exception
	{
		Answers answers = new Answers();
		AsyncReceiveMessages task = new AsyncReceiveMessages();
		task.dataBaseCallbacks = answers;
		task.executeOnExecutor(AsyncTask.RECEIVE_MESSAGES_SERIAL_EXECUTOR, String.valueOf(me));
		waitFor(() -> answers.arrived != null);
		return answers.arrived;
	}

	/** An account made through the stand-in's own sign-up call. */
	private static long signUp(String username) throws Exception
	{
		String form = "version=2.7&device=and&type=1&username=" + username + "&key="
				+ URLEncoder.encode(username + "@mail.example", "UTF-8") + "&code=secret";
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.example/deploy/2.7/cmd/credential/signup.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream())
		{
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return Long.parseLong(answer.replaceAll(".*\"user_id\":\"([0-9]+)\".*", "$1"));
	}

	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 200 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	private static class Answers implements DatabaseCallbacks
	{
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
