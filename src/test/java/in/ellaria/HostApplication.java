package in.ellaria;

import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the host runs it (robolectric.properties names it): EllariaApplication itself, started
 * afresh in each test (no singleton kept from the test before), with its server (the stand-in)
 * already up, on a device without Google's ad-id service, which the Facebook SDK binds when the app
 * starts, and whose media player plays any clip (a veem's 4 s).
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
		shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		super.onCreate();
	}
}
