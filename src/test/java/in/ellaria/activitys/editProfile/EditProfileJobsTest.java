/*
 * Tests for editing one's own profile. The first test opens EditProfileActivity2 from the profile
 * menu, then changes the username after a rejected one, the other fields, and the photo through
 * the picker and crop screens. It saves, checks the server's replies, and opens a fresh profile
 * screen that must show the new values and a blue photo. The second test starts
 * EditProfileActivity directly from an intent with extras and saves a status from its fragment.
 * ownProfile records the default photo size the first time it runs, and the upload wait compares
 * against that value, so it must run before the photo step.
 */
package in.ellaria.activitys.editProfile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import in.ellaria.R;
import in.ellaria.activitys.editProfile.fragments.EditProfileFragment;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.utils.hashtagsUtils.TagsEditText;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static in.ellaria.TestSupport.*;
import static in.ellaria.activitys.profile.ProfileJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing one's own profile from the profile screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileJobsTest
{
	@Before
	public void settle()
	{
		settleStart();
	}

	/**
	 * Native graphics mode gives Bitmap real pixel storage and drawing; picture() and shownPixel()
	 * depend on actual colours and would read nothing meaningful without it.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void namesAboutHashtagsAndANewPhotoShowOnTheProfile() throws Exception
	{
		String me = signUp("ola_edit");
		// A second account, created only so that its username is already taken when the edit
		// screen checks it.
		other("pam_taken");
		NewProfileActivity profile = ownProfile(me);
		profile.onOptionsItemSelected(new RoboMenuItem(R.id.profile_menu_edit));
		// The edit screen is built from the intent the profile menu started, so it receives
		// exactly the extras the profile screen sends.
		Intent opened = shadowOf(profile).getNextStartedActivity();
		assertEquals(EditProfileActivity2.class.getName(), opened.getComponent().getClassName());
		EditProfileActivity2 edit = Robolectric.buildActivity(EditProfileActivity2.class, opened).setup().get();
		assertEquals("ola_edit", ((EditText) edit.findViewById(R.id.et_user_name)).getText().toString());

		// the server's username check
		TextInputLayout usernameLayout = (TextInputLayout) edit.findViewById(R.id.il_user_name);
		((EditText) edit.findViewById(R.id.et_user_name)).setText("pam_taken");
		// The username check answers asynchronously, so the test waits for the error to be enabled
		// before it reads the error text.
		waitFor(() -> usernameLayout.isErrorEnabled());
		assertEquals("This username has already been taken.", usernameLayout.getError().toString());
		((EditText) edit.findViewById(R.id.et_user_name)).setText("ola_new");
		// The error must clear for the free name before the other fields are changed.
		waitFor(() -> !usernameLayout.isErrorEnabled());

		((EditText) edit.findViewById(R.id.et_nickname)).setText("Ola Edited");
		((EditText) edit.findViewById(R.id.et_status)).setText("paints boats");
		((TagsEditText) edit.findViewById(R.id.et_hashtags)).append("boats ");

		// a new photo: picked, cropped by the crop screen, uploaded
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// With both storage permissions already granted, the click is expected to start the picker
		// directly, which the next lines check.
		edit.findViewById(R.id.btn_change_photo).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		// The started intent wraps the real request in EXTRA_INTENT, so the GET_CONTENT action is
		// read from the inner intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The picker's result is fed back as a gallery would return it: a file URI pointing at the
		// generated blue PNG.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// The crop screen runs as a real activity built from the crop intent. Its Save button is
		// found by its label, and its result intent is handed back to the edit screen.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		button(cropper.getWindow().getDecorView(), "Save").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		// The upload counts as done once the server serves a non-empty photo whose size differs
		// from the default recorded in ownProfile; a size of 0 means not found.
		waitFor(() -> photoBytes(me) > 0 && photoBytes(me) != defaultPhotoBytes);

		edit.findViewById(R.id.btn_save).performClick();
		waitFor(() -> edit.isFinishing());
		// Finishing the screen does not by itself prove the save reached the server, so the status
		// and the hashtag are each polled from the server.
		waitFor(() -> call("profile/profile.php", "me", me, "profile", me).contains("paints boats")
				&& call("hashtags/getUserHashtags.php", "me", me, "userId", me).contains("boats"));

		// A newly opened profile screen, so the values come from a fresh load and not from the
		// screen that started the edit.
		NewProfileActivity shown = ownProfile(me);
		assertEquals("@ola_new", text(shown, R.id.tv_username));
		assertEquals("Ola Edited", ((CollapsingToolbarLayout) shown.findViewById(R.id.profile_collapsing_app_bar)).getTitle().toString());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) shown.findViewById(R.id.viewpager);
		// The description and the hashtags are inside the view pager's pages, which fill in after
		// the screen opens, so they are waited for.
		waitFor(() -> text(pager, R.id.tv_description).equals("paints boats") && text(pager, R.id.tv_hashtags).contains("boats"));
		// the blue photo, fetched and decoded by Fresco, shows in the profile's photo
		View photo = shown.findViewById(R.id.header_small_photo);
		// picture() fills the image with pure blue (blue 255, red 0); the margins of over 200 and
		// under 60 allow for the image being scaled and decoded.
		waitFor(() -> Color.blue(shownPixel(photo)) > 200 && Color.red(shownPixel(photo)) < 60);
	}

	@Test
	public void theOlderEditScreenSavesFromItsFragment() throws Exception
	{
		String me = signUp("val_old");
		// nothing in the app starts it: from its own intent, with the extras the profile screen gives an edit screen
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class)
				.putExtra("userName", "val_old").putExtra("anonName", "").putExtra("name", "").putExtra("aboutMe", "")
				.putExtra("photoLink", "https://api.example/deploy/2.7/cmd/profile/mypic.php?d=1&profile=" + me).putExtra("hashtags", "")).setup().get();
		// Lets the pending main-looper work run so the fragment is attached before it is looked
		// up.
		idle();
		EditProfileFragment fragment = (EditProfileFragment) edit.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
		assertEquals("val_old", ((EditText) fragment.getView().findViewById(R.id.et_user_name)).getText().toString());
		((EditText) fragment.getView().findViewById(R.id.et_status)).setText("older screen line");

		edit.findViewById(R.id.btn_save).performClick();
		waitFor(() -> call("profile/profile.php", "me", me, "profile", me).contains("older screen line"));
	}

	/**
	 * -1 means not yet recorded. JUnit makes a new instance for each test, so each test records
	 * its own value.
	 */
	private long defaultPhotoBytes = -1;

	private NewProfileActivity ownProfile(String me) throws Exception
	{
		NewProfileActivity profile = open(new Intent(RuntimeEnvironment.getApplication(), NewProfileActivity.class)
				.putExtra("userID", Long.parseLong(me)).putExtra("userName", "me")).get();
		// The profile is ready once it recognises itself as the user's own and the username shows
		// with its "@" prefix.
		waitFor(() -> profile.isMe() && text(profile, R.id.tv_username).startsWith("@"));
		// Only the first call records the size, which is taken before any new photo is uploaded.
		if (defaultPhotoBytes < 0)
			defaultPhotoBytes = photoBytes(me);
		return profile;
	}

	/** The size of the profile photo the server serves for this user (0: none yet). */
	private static long photoBytes(String id) throws Exception
	{
		try (InputStream in = new URL("https://api.example/deploy/2.7/cmd/profile/mypic.php?d=1&profile=" + id).openStream())
		{
			return in.readAllBytes().length;
		}
		catch (java.io.FileNotFoundException e)
		{
			// URL.openStream throws FileNotFoundException on an HTTP 404, which is read here as
			// "no photo yet".
			return 0;
		}
	}

	/** A picture in the device's storage, as the gallery would give one. */
	private static File picture() throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "beach.png");
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so every pixel stays Color.BLUE; the quality argument of 100 does
			// not affect PNG output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The colour the view shows at its centre, drawn as the screen draws it. */
	private static int shownPixel(View view)
	{
		// The view must already be laid out, because createBitmap rejects a width or height of
		// zero. A 120×120 view is sampled at (60, 60).
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	private static Button button(View view, String label)
	{
		// Depth-first search: the view itself is checked first, then each child in order. It
		// returns the first Button whose text equals the label, or null if none matches.
		if (view instanceof Button && label.equals(((Button) view).getText().toString()))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				Button found = button(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}
}
