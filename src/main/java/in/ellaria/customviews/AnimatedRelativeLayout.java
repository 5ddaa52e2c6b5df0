package in.ellaria.customviews;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that animates its children in and out: views added to it (the chat tips) fade
 * in, and removed ones fade out, through a LayoutTransition set up when the layout is built.
 */
public class AnimatedRelativeLayout extends RelativeLayout {

	public AnimatedRelativeLayout(Context context) {
		super(context);
		init();
	}

	public AnimatedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setLayoutTransition(new LayoutTransition());
	}
}
