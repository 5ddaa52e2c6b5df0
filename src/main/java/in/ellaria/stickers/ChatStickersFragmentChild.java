/*
 * Shows one sticker category as a page inside StickersFragment's pager, which itself sits inside
 * PrivateMessageFragment. The category index comes from the DATA argument and is looked up in the
 * parent's pager adapter. A new StickersCategory is used when the parent or index is not
 * available. The fragment builds a ChatStickersAdapter over that category's sticker list and owns
 * a StickersDownloadManager for the same list. The manager is created in onActivityCreated,
 * started in onResume or when the page becomes visible, and paused or dropped on onPause or when
 * the page is hidden. The progress bar methods are driven by the manager and the adapter.
 */
package in.ellaria.stickers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import in.ellaria.R;
import in.ellaria.activitys.privateMessage.PrivateMessageFragment;
import in.ellaria.model.StickersCategory;

public class ChatStickersFragmentChild extends Fragment implements View.OnClickListener {
    /**
     * Argument key holding the category's index in the parent pager's category list.
     */
    public static final String DATA = "data";
    public static final String ShouldBuy = "shouldPurchase";
    private PrivateMessageFragment messageFragment;
    private StickersDownloadManager stickersDownloadManager;
    private StickersCategory stickerCategory;
    private int category;
    private ChatStickersAdapter chatStickersAdapter;
    private StickersFragment stickersFragment;
    private GridView stickersGridView;
    private int mScreenHeight;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment is nested two levels deep. A grandparent that is not a
        // PrivateMessageFragment fails this cast with a ClassCastException.
        messageFragment = (PrivateMessageFragment) getParentFragment().getParentFragment();
        stickersFragment = (StickersFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The DATA argument must be set when the fragment is created, or getArguments() returns
        // null here.
        category = getArguments().getInt(DATA);
        View rootView = inflater.inflate(R.layout.stickers_fragment, container, false);
        stickersGridView = (GridView) rootView.findViewById(R.id.stickers_grid);
        progressBar = (ProgressBar) rootView.findViewById(R.id.categories_progresss);
        // The progress bar starts hidden. The download manager shows it only when at least one
        // download actually starts.
        hideProgress();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenHeight = displayMetrics.heightPixels;

        stickersGridView.setEnabled(true);
        stickersGridView.setAlpha(1f);

        // Guards against a detached parent, a missing pager adapter and an index past the end of
        // the category list.
        if (stickersFragment != null && stickersFragment.getmChatStickersViewPagerAdapter() != null && stickersFragment.getmChatStickersViewPagerAdapter().getCategoriesList().size() > category)
            stickerCategory = stickersFragment.getmChatStickersViewPagerAdapter().getCategoriesList().get(category);
        else
            stickerCategory = new StickersCategory();
        // The grid must be found before this line, because the adapter constructor sets listeners
        // and the column count on it.
        chatStickersAdapter = new ChatStickersAdapter(getActivity(), this, getActivity(), messageFragment, mScreenHeight, stickerCategory.getStickersArray(), stickerCategory.getPixelSize());
        stickersGridView.setAdapter(chatStickersAdapter);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page cancels downloads and drops the manager. Coming back to a page that
        // stayed resumed makes a new one, which downloads what is still missing.
        if (!isVisibleToUser) {
            if (stickersDownloadManager != null) {
                stickersDownloadManager.onPause();
                stickersDownloadManager = null;
            }
        } else if (isResumed() && stickersDownloadManager == null) {
            // Builds a manager over the same sticker list the adapter shows, so both agree on what
            // counts as loaded.
            stickersDownloadManager = new StickersDownloadManager(stickerCategory.getStickersArray(), getActivity(), chatStickersAdapter, this);
            stickersDownloadManager.download();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The manager is only created here. Downloading starts in onResume or in
        // setUserVisibleHint.
        stickersDownloadManager = new StickersDownloadManager(stickerCategory.getStickersArray(), getActivity(), chatStickersAdapter, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isVisible() requires the fragment to be added, not hidden and attached to a window.
        if (isVisible()) {
            if (stickersDownloadManager != null) {
                stickersDownloadManager.download();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels running downloads and any pending retry but keeps the manager, so onResume can
        // start a new pass.
        if (stickersDownloadManager != null)
            stickersDownloadManager.onPause();
        stickersFragment = null;
    }

    public GridView getStickersGridView() {
        return stickersGridView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the bar's layout space, so the grid does not shift when
     * progress is shown.
     */
    public void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
