package in.ellaria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.ellaria.activitys.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as its host does. Robolectric creates EllariaApplication from the manifest
 * (as HostApplication, with the server stand-in running first) and launches MainActivity (the
 * launcher); every activity the app then starts is launched in turn, as a device would, until a
 * screen stays. That screen is saved as a PNG under target/screens/ and its texts are printed. Not a test of the suite (its name does
 * not end in Test): README "Start" runs it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();

		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClassName(app, MainActivity.class.getName());
		Activity shown = launch(launch);
		for (int hop = 0; hop < 5; hop++)
		{
			settle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null)
				break;
			System.out.println("start: " + shown.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
			shown = launch(next);
		}
		settle();

		View decor = shown.getWindow().getDecorView();
		File png = new File(screensDir(), shown.getClass().getSimpleName() + ".png");
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: screen " + shown.getClass().getName() + " saved to " + png.getPath());
		System.out.println("start: texts on the screen:");
		printTexts(decor);
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException
	{
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets the app's background work (handshake, Volley, its executors) answer on the main thread. */
	private static void settle() throws InterruptedException
	{
		for (int i = 0; i < 40; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** <build dir>/screens: the build dir holds the resource file Robolectric reads (target/ for a plain mvn run). */
	private static File screensDir() throws IOException
	{
		File dir = new File("target", "screens");
		Properties config = new Properties();
		try (InputStream in = Start.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"))
		{
			if (in != null)
				config.load(in);
		}
		String resources = config.getProperty("android_resource_apk");
		if (resources != null && new File(resources).getParentFile() != null)
			dir = new File(new File(resources).getParentFile(), "screens");
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("cannot make " + dir);
		return dir;
	}

	private static void printTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			TextView tv = (TextView) view;
			CharSequence text = tv.getText();
			if (text.length() == 0 && view instanceof EditText && tv.getHint() != null)
				System.out.println("  [" + tv.getHint() + "]");
			else if (text.length() > 0)
				System.out.println("  " + text);
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
