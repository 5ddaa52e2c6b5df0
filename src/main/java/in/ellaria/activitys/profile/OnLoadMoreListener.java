/*
 * Callback an adapter fires when scrolling nears the list's end.
 */
package in.ellaria.activitys.profile;

public interface OnLoadMoreListener {
    void onLoadMore();
}
