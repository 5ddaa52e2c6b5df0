package in.ellaria.model;

import android.os.Looper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import in.ellaria.EllariaApplication;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The handshake the app runs at its start (AsyncHandShake) fills the HandShake that uploads,
 * requests and screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class HandShakeTest
{
	@Test
	public void handshakeFillsTheUploadKeysCountryAndSwitches() throws Exception
	{
		EllariaApplication app = (EllariaApplication) RuntimeEnvironment.getApplication();
		String body = new OkHttpClient().newCall(new Request.Builder().url("https://api.server.example/deploy/2.7/cmd/handshake2.php")
				.post(new FormEncodingBuilder().add("version", "2.7").add("device", "and").add("deviceTypeId", "2").build()).build())
				.execute().body().string();
		JSONObject sent = new JSONObject(body).getJSONObject("data");
		JSONObject pm = sent.getJSONObject("pm");

		app.performHandShake();
		for (int i = 0; i < 200 && !pm.getString("pm_key").equals(HandShake.getInstance().getS3PMAccessKey()); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		HandShake handShake = HandShake.getInstance();
		// S3 uploads (S3PutObjectTask) sign with these and put into this bucket
		assertEquals(pm.getString("pm_key"), handShake.getS3PMAccessKey());
		assertEquals(pm.getString("pm_secret"), handShake.getS3PMSecretKey());
		assertEquals(pm.getString("private_bucket_upload_name"), handShake.getPrivateBucketName());
		assertEquals(pm.getString("private_bucket_download"), handShake.getPrivateBucket());
		assertEquals(sent.getJSONObject("s3").getString("key"), handShake.getS3AccessKey());
		// sent as "country" by receiveMessages, search, online and games
		assertEquals(sent.getString("country"), handShake.getCountryIso());
		assertEquals(sent.getJSONObject("links").getString("webPhoto"), handShake.getWebPhoto());
		assertEquals(sent.getJSONObject("configuration").getString("anonymous_photo"), handShake.getAnonymousPhotoUrl());
		assertTrue(handShake.showAskButton());
		assertTrue(handShake.showAnonymousSMS());
		// must/should_update_version 0: no update dialog
		assertFalse(handShake.mustUpdateVersion());
		assertFalse(handShake.shouldUpdateVersion());

		// the reply is cached for the next start, keys and all, where no other app can read it
		File cached = new File(app.getCacheDir(), "handshake2.php_user_xml.txt");
		for (int i = 0; i < 100 && !cached.exists(); i++)
			Thread.sleep(50);
		assertTrue(cached.exists());
		assertFalse(new File(app.getExternalCacheDir(), cached.getName()).exists());
	}
}
