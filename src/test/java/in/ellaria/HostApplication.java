package in.ellaria;

import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the host runs it (robolectric.properties names it): EllariaApplication itself, started
 * afresh in each test (no singleton kept from the test before), with its server (the stand-in)
 * already up, on a device without Google's ad-id service, which the Facebook SDK binds when the app
 * starts, and whose media player plays any clip (a veem's 4 s). Its runtime has a default handler
 * for a thread's uncaught exception, as a device's has, which logs the crash; the app's own crash
 * handler hands on to it.
 */
public class HostApplication extends EllariaApplication
{
	@Override
	public void onCreate()
	{
		try
		{
			TestSupport.freshStart();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		standin.StandIn.start();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
		{
			System.err.println("FATAL EXCEPTION: " + thread.getName());
			e.printStackTrace();
		});
		shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		super.onCreate();
	}
}
