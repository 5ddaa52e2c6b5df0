/*
 * Shows a sticker panel with a horizontal category strip above a ViewPager that holds one child
 * fragment per sticker category, plus an optional auto reply page at index 0. onCreateView sizes
 * the strip from the screen height and builds the strip adapter before the pager adapter, because
 * the pager adapter fills the strip's entry list. That list comes from the application's cached
 * categories, or a background AsyncStickers load starts when the cache is empty or a load is
 * running. Category 0 of the cache never gets a page. Selecting a page marks the matching strip
 * entry, and the auto reply setters rebuild the pages after a 300 ms delay.
 */
package in.ellaria.stickers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.customviews.HorizontalView;
import in.ellaria.model.StickersCategory;
import in.ellaria.utils.UserInstance;

import java.util.ArrayList;

/**
 * Sticker launcher and controller: hosts the category strip and the sticker
 * pages.
 */
public class StickersFragment extends Fragment implements
		ViewPager.OnPageChangeListener {

	/**
	 * The hosting activity, captured in onCreateView and handed to the strip adapter and to
	 * AsyncStickers.
	 */
	private Context mContext;
	private View rootView;

	private HorizontalView categoriesStrip;
	private CategoriesStripAdapter categoriesStripAdapter;
	/**
	 * Static, so all instances share the last measured height; each onCreateView overwrites it.
	 */
	private static int mScreenHeight;
	private ViewPager mViewPager;
	/**
	 * Picks between the two page layouts; the pager adapter reads it when it builds its list, its
	 * pages and its count.
	 */
	private boolean showAutoReplay;
	/**
	 * Passed as the "data" string argument of the auto reply page.
	 */
	private String autoReplyVeemID;

	private ChatStickersViewPagerAdapter mChatStickersViewPagerAdapter;

	public ChatStickersViewPagerAdapter getmChatStickersViewPagerAdapter() {
		return mChatStickersViewPagerAdapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = this.getActivity();
		rootView = inflater.inflate(R.layout.chat_stickers_layout, container,
				false);

		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		mScreenHeight = metrics.heightPixels;
		mViewPager = ((ViewPager) rootView.findViewById(R.id.pager));

		categoriesStrip = ((HorizontalView) rootView
				.findViewById(R.id.categories_strip));
		RelativeLayout.LayoutParams stripParam = (RelativeLayout.LayoutParams) categoriesStrip
				.getLayoutParams();
		// The strip takes a fixed share of the screen height; for example 1920 px gives 1920 / 3.3
		// = 581.8, then / 4.5 = 129.3, cast to 129 px, and the same value goes to the strip
		// adapter.
		stripParam.height = (int) (mScreenHeight / 3.3 / 4.5);
		categoriesStrip.setLayoutParams(stripParam);

		// Must exist before the pager adapter is constructed, since that constructor clears and
		// fills this adapter's strip list.
		categoriesStripAdapter = new CategoriesStripAdapter(mContext,
				getActivity(), categoriesStrip, mViewPager, (int) (mScreenHeight / 3.3 / 4.5));
		categoriesStrip.setAdapter(categoriesStripAdapter);
		categoriesStripAdapter.notifyDataSetChanged();

		mChatStickersViewPagerAdapter = new ChatStickersViewPagerAdapter(
				getChildFragmentManager());

		mViewPager.setAdapter(mChatStickersViewPagerAdapter);

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mViewPager
				.getLayoutParams();
		param.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		mViewPager.setLayoutParams(param);

		mViewPager.addOnPageChangeListener(this);
		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Reset when the view goes away, so a new view starts without the auto reply page
		// unless the setter is called again before it is built.
		showAutoReplay = false;
	}

	public boolean isShowAutoReplay() {
		return showAutoReplay;
	}

	public void setShowAutoReplay(boolean showAutoReplay, String veemID) {
		this.showAutoReplay = showAutoReplay;
		this.autoReplyVeemID = veemID;
		// Before the view exists, only the flag and ID are stored, and the pager adapter created
		// in onCreateView picks them up. Setting the same adapter again makes the pager drop its
		// pages and query the count and items anew. The delayed notify then rebuilds the category
		// copy and strip for the new flag and scrolls to page 0.
		if (mViewPager != null) {
			mViewPager.setAdapter(mChatStickersViewPagerAdapter);
			mViewPager.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mChatStickersViewPagerAdapter.notifyDataSetChanged();
					mViewPager.setCurrentItem(0, true);
					
				}
			}, 300);

		}
	}

	/**
	 * Runs the same delayed refresh without changing the flag; mViewPager is dereferenced
	 * directly, so this must only be called after onCreateView.
	 */
	public void reCreateAutoReply() {
		mViewPager.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mChatStickersViewPagerAdapter.notifyDataSetChanged();
				mViewPager.setCurrentItem(0, true);
				
			}
		}, 300);

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int pos, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pos) {
		// Strip index equals page index in both modes: with auto reply, entry 0 is the auto reply
		// page; without it, entry 0 is category 1, which page 0 shows.
		if (pos >= 0) {

			for (int i = 0; i < categoriesStripAdapter.getCount(); i++) {
				categoriesStripAdapter.getCategoryForStrips().get(i).selected = false;
			}
			categoriesStripAdapter.getCategoryForStrips().get(pos).selected = true;
			categoriesStripAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * One strip entry; position is the index in the cached category list (0 for the auto reply
	 * entry), and selected is set by onPageSelected and the adapter rebuilds.
	 */
	public class CategoryForStrip {
		int position;
		String categoryName;
		String imageName;
		boolean selected;

		public CategoryForStrip(int position, String categoryName, String imageName) {
			super();
			this.position = position;
			this.categoryName = categoryName;
			this.imageName = imageName;			
		}
	}
	
	/**
	 * Pager adapter that provides one child fragment per sticker category,
	 * plus an auto reply page when it is shown.
	 */
	public class ChatStickersViewPagerAdapter extends
			FragmentStatePagerAdapter {

		/**
		 * Returning null stores no page state, so after a restore every page is created again
		 * through getItem.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * A copy of the application's sticker categories, replaced on each notifyDataSetChanged;
		 * index 0 is never given a page.
		 */
		private ArrayList<StickersCategory> categoriesList;

		public ArrayList<StickersCategory> getCategoriesList() {
			return categoriesList;
		}

		public ChatStickersViewPagerAdapter(FragmentManager fm) {
			super(fm);

			// The cache is used only when it is non-empty and no AsyncStickers load is running.
			// Otherwise the list starts empty, getCount returns 0, and a load starts with this
			// adapter and a Handler on the calling thread.
			if (EllariaApplication.getInstance()
					.getEllariaStickersArray().size() != 0
					&& !AsyncStickers.isRuning) {
				categoriesList = new ArrayList<StickersCategory>(
						EllariaApplication.getInstance().getEllariaStickersArray());
				categoriesStripAdapter.getCategoryForStrips().clear();

				if (showAutoReplay) {
					categoriesStripAdapter.getCategoryForStrips().add(new CategoryForStrip(0,
							"Auto Reply", "_sticker_auto_reply_sticker"));
				}

				for (int i = 1; i < categoriesList.size(); i++) {
					categoriesStripAdapter.getCategoryForStrips().add(new CategoryForStrip(i, 
							categoriesList.get(i).getName(), categoriesList
							.get(i).getDefaultImage()));
					// Marks the first strip entry as selected after the first add, which is the
					// auto reply entry when shown and category 1 otherwise.
					if(i == 1)
						categoriesStripAdapter.getCategoryForStrips().get(0).selected = true;
				}

				categoriesStripAdapter.notifyDataSetChanged();

			} else {

				categoriesList = new ArrayList<StickersCategory>();

				AsyncStickers asyncStickers = new AsyncStickers(
						new Handler(), mContext, this);
				asyncStickers.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[] { UserInstance.getInstance()
						.getmUserId(), "1", "1" });

			}
		}

		@Override
		public void notifyDataSetChanged() {

			// Repeats the constructor's rebuild from the current cache, then lets the pager
			// refresh. An IllegalStateException is printed and not rethrown, which skips the base
			// refresh.
			try {
				categoriesList = new ArrayList<StickersCategory>(
						EllariaApplication.getInstance().getEllariaStickersArray());
				categoriesStripAdapter.getCategoryForStrips().clear();

				if (showAutoReplay) {
					categoriesStripAdapter.getCategoryForStrips().add(new CategoryForStrip(0,
							"Auto Reply", "_sticker_auto_reply_sticker"));
				}

				for (int i = 1; i < categoriesList.size(); i++) {
					categoriesStripAdapter.getCategoryForStrips().add(new CategoryForStrip(i, 
							categoriesList.get(i).getName(), categoriesList
							.get(i).getDefaultImage()));
					if(i == 1)
						categoriesStripAdapter.getCategoryForStrips().get(0).selected = true;
				}

				categoriesStripAdapter.notifyDataSetChanged();

				super.notifyDataSetChanged();

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}

		@Override
		public Fragment getItem(int i) {
			// With auto reply, page 3 shows category 3; without it, page 3 shows category 4.
			// "data" carries that category index and "shouldPurchase" comes from the same
			// category.
			Fragment avatarFragment;
			// Category 0 is skipped; page 0 holds the auto reply page when it is shown
			if (showAutoReplay) {
				if (i == 0) {

					avatarFragment = new AutoReplyFragmentChild();
					Bundle args = new Bundle();
					args.putString("data", autoReplyVeemID);
					avatarFragment.setArguments(args);
				} else {

					avatarFragment = new ChatStickersFragmentChild();
					Bundle args = new Bundle();
					args.putInt("data", i);
					args.putBoolean("shouldPurchase", categoriesList.get(i)
							.isShouldPurchase());
					avatarFragment.setArguments(args);
				}
			} else {

				avatarFragment = new ChatStickersFragmentChild();
				Bundle args = new Bundle();
				args.putInt("data", i + 1);
				args.putBoolean("shouldPurchase",
						categoriesList.get(i + 1).isShouldPurchase());
				avatarFragment.setArguments(args);

			}

			return avatarFragment;

		}

		@Override
		public int getItemPosition(Object object) {

			// POSITION_NONE makes the pager destroy and recreate every page on each refresh, so
			// page 0 can switch between auto reply and category content. The base result keeps
			// existing pages.
			if (showAutoReplay) {

				return POSITION_NONE;
			}

			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {

			// With 10 cached categories this gives 10 pages with auto reply (1 auto reply +
			// categories 1 to 9) or 9 without; a null or empty list gives 0.
			return ((categoriesList != null && categoriesList.size() > 0) && showAutoReplay ? categoriesList
					.size()
					: (categoriesList != null && categoriesList.size() > 0) ? categoriesList
							.size() - 1 : 0);

		}

	}

}
