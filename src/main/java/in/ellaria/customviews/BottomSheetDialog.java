package in.ellaria.customviews;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

/**
 * Dialog that sits on the bottom edge of the screen at full width and slides its content up when
 * shown. heightParam sets the sheet's height (ViewGroup.LayoutParams.MATCH_PARENT = -1 fills the
 * screen; the default wraps the content); contentView sets the sheet and returns the dialog so it
 * can be shown in one chain.
 */
public class BottomSheetDialog extends Dialog {

	private static final int SLIDE_DURATION = 250;

	private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private View mContentView;

	public BottomSheetDialog(Context context, int theme) {
		super(context, theme);
	}

	public BottomSheetDialog heightParam(int height) {
		mHeight = height;
		if (getWindow() != null && mContentView != null) {
			applyWindowLayout();
		}
		return this;
	}

	public BottomSheetDialog contentView(View view) {
		mContentView = view;
		setContentView(view);
		applyWindowLayout();
		return this;
	}

	private void applyWindowLayout() {
		Window window = getWindow();
		if (window == null)
			return;
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, mHeight);
	}

	@Override
	protected void onStart() {
		super.onStart();
		applyWindowLayout();
		if (mContentView != null) {
			// Slides up from below once the sheet has a height.
			mContentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					mContentView.getViewTreeObserver().removeOnPreDrawListener(this);
					mContentView.setTranslationY(mContentView.getHeight());
					mContentView.animate().translationY(0).setDuration(SLIDE_DURATION)
							.setInterpolator(new DecelerateInterpolator()).start();
					return true;
				}
			});
		}
	}
}
