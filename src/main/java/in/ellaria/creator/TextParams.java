package in.ellaria.creator;

import android.graphics.Color;

/**
 * What the editor's text looks like: the text (s), its size in pixels (0 = not set yet), the
 * index of its typeface in TypefaceProvider's list, and its colour (white until one is picked).
 */
public class TextParams {

	private String s;
	private float textsize = 0;
	private int typeface = 0;
	private int color = Color.WHITE;

	public String getS() {
		return s;
	}

	public void setS(String s) {
		this.s = s;
	}

	public float getTextsize() {
		return textsize;
	}

	public void setTextsize(float textsize) {
		this.textsize = textsize;
	}

	public int getTypeface() {
		return typeface;
	}

	public void setTypeface(int typeface) {
		this.typeface = typeface;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
