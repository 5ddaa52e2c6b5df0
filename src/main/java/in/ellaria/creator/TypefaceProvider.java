/*
 * Builds seven typefaces in a fixed order: four loaded from bundled font assets through the
 * application's AssetManager and three system families. It keeps a parallel list of display names,
 * so the same index refers to the same face in both.
 */
package in.ellaria.creator;

import android.graphics.Typeface;

import in.ellaria.EllariaApplication;

import java.util.ArrayList;

public class TypefaceProvider {


	private ArrayList<String> typefaceName = new ArrayList<>();

	private final Typeface[] typefaces;


	public TypefaceProvider()
	{

		typefaceName.add("Comic-Neue");
		typefaceName.add("Roboto_Light");
		typefaceName.add("Roboto_Medium");
		typefaceName.add("Impact");
		typefaceName.add("Serif");
		typefaceName.add("Sans Serif");
		typefaceName.add("Monospace");


		Typeface t1 = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/ComicNeue_Bold.otf");
		Typeface t2 = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/Roboto_Light.ttf");
		Typeface t3 = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/Roboto_Medium.ttf");
		Typeface t4 = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/impact.ttf");
		Typeface t5 = Typeface.SERIF;
		Typeface t6 = Typeface.SANS_SERIF;
		Typeface t7 = Typeface.MONOSPACE;

		// This order defines the typeface indices stored in TextParams and used by the editor's
		// four buttons.
		typefaces = new Typeface[]{t1, t2, t3, t4, t5, t6, t7};

	}


	public Typeface[] getTypefaces()
	{
		return typefaces;
	}

	public ArrayList<String> getTypefacesNames()
	{
		return typefaceName;

	}
}
