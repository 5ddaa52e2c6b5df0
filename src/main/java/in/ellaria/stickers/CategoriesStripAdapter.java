/*
 * Shows one square icon per sticker category in a horizontal strip, and switches the sticker pager
 * when an icon is tapped. The constructor registers the adapter as the strip's click listener, so
 * a tap at position N moves the ViewPager to page N. Each icon comes from the shared sticker cache
 * as "<imageName>_small.png" when that file exists, and otherwise from a photo request to the
 * server. The category list starts empty and is filled by callers through getCategoryForStrips.
 * Each entry's selected flag decides whether its cell gets the primary-color background.
 */
package in.ellaria.stickers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.R;
import in.ellaria.customviews.HorizontalView;
import in.ellaria.utils.UserInstance;

import java.io.File;
import java.util.ArrayList;

public class CategoriesStripAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final String serverUrl = "https://app.sampleapi.example/deploy/2.7/cmd/";
    private final String photoCMD = "photo.php?n=";
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<StickersFragment.CategoryForStrip> categoryForStrips;
    private File imageStorageDir;
    private ViewPager viewPager;
    private HorizontalView horizontalView;
    private int height;

    /**
     * mContext is assigned before createStorageDirs runs, because the cache path is built from the
     * context's external cache dir and app name. height sets the square size of every icon.
     */
    public CategoriesStripAdapter(Context context, Activity activity, HorizontalView horizontalView, ViewPager viewPager, int height) {
        mContext = context;
        createStorageDirs();
        mInflater = LayoutInflater.from(activity);
        categoryForStrips = new ArrayList<>();
        this.viewPager = viewPager;
        this.horizontalView = horizontalView;
        this.horizontalView.setOnItemClickListener(this);
        this.height = height;
    }


    @Override
    public int getCount() {
        return categoryForStrips.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.category_strip_item, null);
            holder.veemImage = (SimpleDraweeView) convertView.findViewById(R.id.strip_image);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.veemImage.getLayoutParams();
            // Each icon is height by height pixels, with height / 7 of margin on each side. For
            // example, height 140 gives 20 px margins and a 180 px wide slot.
            param.width = height;
            param.height = height;
            param.leftMargin = height / 7;
            param.rightMargin = height / 7;
            holder.veemImage.setLayoutParams(param);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // This is the same cache file name that StickersDownloadManager writes, so icons
        // downloaded for the grid are reused here.
        File mediaFile = new File(imageStorageDir.getPath() + File.separator + categoryForStrips.get(position).imageName + "_small.png");

        // Use the cached image if present, otherwise load it from the server
        if (mediaFile.exists()) {
            Uri uri = Uri.fromFile(mediaFile);
            holder.veemImage.setImageURI(uri);
        } else {
            // The server URL carries the image name, the current user id and fixed PNG, resolution
            // and quality query parameters.
            Uri uri = Uri.parse(serverUrl + photoCMD + categoryForStrips.get(position).imageName + "&uid=" + UserInstance.getInstance().getmUserId() + "&png=1&res=140&q=90");
            holder.veemImage.setImageURI(uri);
        }
        // The background is set in both branches because a recycled convertView keeps whatever
        // color its last position gave it.
        if (categoryForStrips.get(position).selected)
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.primary));
        else
            convertView.setBackgroundColor(Color.TRANSPARENT);
        return convertView;
    }


    /**
     * Returns the live list rather than a copy. Changes made through it show only after
     * notifyDataSetChanged is called on this adapter.
     */
    public ArrayList<StickersFragment.CategoryForStrip> getCategoryForStrips() {
        return categoryForStrips;
    }


    public static class ViewHolder {
        SimpleDraweeView veemImage;
    }

    /**
     * The strip position is used unchanged as the pager page index, so the strip list and the
     * pager pages must be in the same order.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        viewPager.setCurrentItem(position, true);
    }


    /**
     * Builds "<external cache>/<app name>/stickers", the directory that the sticker adapter and
     * download manager also use.
     */
    public void createStorageDirs() {
        imageStorageDir = new File(mContext.getExternalCacheDir(), mContext.getString(R.string.app_name) + File.separator + "stickers");
        if (!imageStorageDir.exists()) {
            if (!imageStorageDir.mkdirs()) {
            }
        }
    }
}
