package in.ellaria.customviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager that opts into predictive item animations through the override below.
 * Construction and layout are otherwise unchanged.
 */
public class LinearLayoutManagerExtend extends LinearLayoutManager {

	public LinearLayoutManagerExtend(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v7.widget.LinearLayoutManager#supportsPredictiveItemAnimations
	 * ()
	 * Override this method if you want to support scroll offset changes for the newly
	 * inserted item. By returning true, LayoutManager will be able to add new views
	 * to the layout in a modified version of pre/post layout step and will be able to
	 * animate items based on where they would be if they were already in the adapter.
	 */
	@Override
	public boolean supportsPredictiveItemAnimations() {
		return true;
	}

}
