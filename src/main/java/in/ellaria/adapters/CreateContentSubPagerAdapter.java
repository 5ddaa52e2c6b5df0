/*
 * Builds a two-page pager of create-content shortcuts, each page with three text buttons and one
 * arrow image. instantiateItem gives each button a label and a string tag, and the choice depends
 * on HandShake.getInstance().showAskButton(). onClick reads the clicked view's tag and either
 * launches an activity or moves a pager, so the tag strings are the only link between the two
 * methods. pager is moved by the LEFT and RIGHT arrows. parentPager is an outer pager that
 * STICKERS switches to page 1; it may be null and can be replaced later through setParentPager.
 */
package in.ellaria.adapters;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.CameraActivity;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.activitys.camera.NewCameraActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.creator.CreatorActivity;
import in.ellaria.model.HandShake;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.Utils;

public class CreateContentSubPagerAdapter extends PagerAdapter implements View.OnClickListener {

    /**
     * Created once from the activity and reused for every page this adapter inflates.
     */
    private LayoutInflater inflater;
    private int mScreenWidth;
    private EllariaActivity mActivity;
    /**
     * Pager whose pages 0 and 1 the LEFT and RIGHT arrows select.
     */
    private ViewPager pager;
    /**
     * Outer pager that the STICKERS button moves to page 1; onClick skips that step while it is
     * null.
     */
    private ViewPager parentPager;

    public CreateContentSubPagerAdapter(EllariaActivity mActivity, int screenWidth, ViewPager pager, ViewPager parentPager) {
        inflater = LayoutInflater.from(mActivity);
        this.mActivity = mActivity;
        this.mScreenWidth = screenWidth;
        this.pager = pager;
        this.parentPager = parentPager;
    }

    /**
     * POSITION_NONE makes ViewPager drop and re-instantiate every page on notifyDataSetChanged, so
     * button labels are rebuilt from the current showAskButton() value instead of staying stale.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Inflated with attachToRoot false because the page is added to the container by hand at
        // the end, as instantiateItem must both add the view and return it.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.create_content_sub_pager_item, collection, false);

        TextView button1 = (TextView) layout.findViewById(R.id.text_1);
        TextView button2 = (TextView) layout.findViewById(R.id.text_2);
        TextView button3 = (TextView) layout.findViewById(R.id.text_3);
        ImageView ivOne = (ImageView) layout.findViewById(R.id.iv_earth);
        ImageView ivTwo = (ImageView) layout.findViewById(R.id.iv_photo);
        ImageView ivThree = (ImageView) layout.findViewById(R.id.iv_mask);

        SimpleDraweeView leftImage = (SimpleDraweeView) layout.findViewById(R.id.left);
        SimpleDraweeView rightImage = (SimpleDraweeView) layout.findViewById(R.id.right);

        // These tags are the only way onClick can tell the two arrow images apart from each other
        // and from the text buttons.
        leftImage.setTag("LEFT");
        rightImage.setTag("RIGHT");

        button1.setTypeface(ApplicationProperties.fontRobotoMedium);
        button2.setTypeface(ApplicationProperties.fontRobotoMedium);
        button3.setTypeface(ApplicationProperties.fontRobotoMedium);

        // Only positions 0 and 1 are filled, matching getCount(). Page 0 shows only the right
        // arrow's container and page 1 only the left one, so each arrow leads to the other page.
        switch (position) {
            case 0:

                Utils.Log("handshake2.php", String.valueOf(HandShake.getInstance().showAskButton()));

                // With ASK shown, page 0 is ASK, STATUS, GALLERY and page 1 is CAMERA, SNAPSHOT,
                // STUDIO. Without it, the labels shift one slot, giving STATUS, GALLERY, CAMERA
                // and then SNAPSHOT, STUDIO, STICKERS. The three icons are hidden in both
                // branches.
                if (HandShake.getInstance().showAskButton()) {
                    button1.setText("ASK");
                    button2.setText(R.string.status);
                    button3.setText("GALLERY");

                    button1.setTag("ASK");
                    button2.setTag("STATUS");
                    button3.setTag("GALLERY");

                    ivOne.setVisibility(View.GONE);
                    ivTwo.setVisibility(View.GONE);
                    ivThree.setVisibility(View.GONE);

                } else {
                    button1.setText(R.string.status);
                    button2.setText("GALLERY");
                    button3.setText("CAMERA");

                    button1.setTag("STATUS");
                    button2.setTag("GALLERY");
                    button3.setTag("CAMERA");

                    ivOne.setVisibility(View.GONE);
                    ivTwo.setVisibility(View.GONE);
                    ivThree.setVisibility(View.GONE);
                }

                ((View) rightImage.getParent()).setVisibility(View.VISIBLE);
                ((View) leftImage.getParent()).setVisibility(View.GONE);

                break;

            case 1:
                // The second page reads showAskButton() again, so it follows the same decision as
                // page 0 as long as the value has not changed between the two calls.
                if (HandShake.getInstance().showAskButton()) {
                    button1.setText("CAMERA");
                    button2.setText("SNAPSHOT");
                    button3.setText("STUDIO");

                    button1.setTag("CAMERA");
                    button2.setTag("SNAPSHOT");
                    button3.setTag("STUDIO");
                } else {
                    button1.setText("SNAPSHOT");
                    button2.setText("STUDIO");
                    button3.setText("STICKERS");

                    button1.setTag("SNAPSHOT");
                    button2.setTag("STUDIO");
                    button3.setTag("STICKERS");
                }

                ivOne.setVisibility(View.GONE);
                ivTwo.setVisibility(View.GONE);
                ivThree.setVisibility(View.GONE);

                ((View) rightImage.getParent()).setVisibility(View.GONE);
                ((View) leftImage.getParent()).setVisibility(View.VISIBLE);

                break;
        }

        // All five views share this one listener; only their tags decide what a click does.
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);

        collection.addView(layout);
        return layout;
    }

    /**
     * The object returned by instantiateItem is the page view itself, so it can be removed
     * directly. This is also why isViewFromObject can compare by equals.
     */
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * Views without a tag, or with a tag not listed below, do nothing. The tag is converted with
     * toString(), so the labels must match these cases exactly.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            if (view.getTag() != null) {
                String type = view.getTag().toString();
                if (type != null) {
                    switch (type) {
                        case "ASK":
                            openSendContentInAskMode();
                            break;
                        case "SMS":
                            mActivity.openAnonymousSMSActivity();
                            break;
                        case "STATUS":
                            openSendContentInTextMode();
                            break;
                        case "GALLERY":
                            openImagePicker();
                            break;
                        case "CAMERA":
                            ActionHelper.openComicCamera(mActivity);
                            break;
                        case "SNAPSHOT":
                            openCamera(null);
                            break;
                        case "STUDIO":
                            openVeemCreator();
                            break;
                        case "STICKERS":
                            // The STICKERS button switches the outer pager rather than this one.
                            if (parentPager != null){
                                parentPager.setCurrentItem(1);
                            }
                            break;
                        case "LEFT":
                            // The LEFT arrow appears only on page 1 and returns to page 0. RIGHT
                            // does the reverse.
                            pager.setCurrentItem(0);
                            break;
                        case "RIGHT":
                            pager.setCurrentItem(1);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lets the host attach or replace the outer pager after construction, for example when the
     * constructor was given null.
     */
    public void setParentPager(ViewPager parentPager){
        this.parentPager = parentPager;
    }

    /**
     * Does nothing unless Utils.hasVeemPermissions passes. The request code VEEM_CREATOR is shared
     * with openVeemCreator, so the activity gets both results under one code. photoPath is
     * attached only for a non-null path, and onClick always passes null.
     */
    private void openCamera(String camera) {
        if (Utils.hasVeemPermissions(mActivity)) {
            Intent mIntent = new Intent(mActivity, CameraActivity.class);
            if (camera != null) {
                mIntent.putExtra("photoPath", camera);
            }
            mActivity.startActivityForResult(mIntent, EllariaActivity.VEEM_CREATOR);
        }
    }

    /**
     * Starts the creator for a result under the same permission check and the same VEEM_CREATOR
     * request code as openCamera.
     */
    private void openVeemCreator() {
        if (Utils.hasVeemPermissions(mActivity)) {
            Intent mIntent = new Intent(mActivity, CreatorActivity.class);
            mActivity.startActivityForResult(mIntent, EllariaActivity.VEEM_CREATOR);
        }
    }

    /**
     * Started without a result. Ask mode sends the same extras plus isAsk=true.
     */
    private void openSendContentInTextMode() {
        Intent mIntent = new Intent(mActivity, SendContentActivity.class);
        mIntent.putExtra("isSticker", false);
        mIntent.putExtra("isTextMode", true);
        mActivity.startActivity(mIntent);
    }

    private void openSendContentInAskMode() {
        Intent mIntent = new Intent(mActivity, SendContentActivity.class);
        mIntent.putExtra("isSticker", false);
        mIntent.putExtra("isTextMode", true);
        mIntent.putExtra("isAsk", true);
        mActivity.startActivity(mIntent);
    }

    private void openImagePicker() {
        if (Utils.hasVeemPermissions(mActivity)) {
            Intent mIntent = new Intent();
            mIntent.setType("image/*");
            mIntent.setAction(Intent.ACTION_GET_CONTENT);
            mActivity.startActivityForResult(mIntent, EllariaActivity.PICK_FROM_FILE);
        }
    }

    /**
     * Starts NewCameraActivity without a result, and only when the permission check passes.
     */
    private void openComicActivity() {
        if (Utils.hasVeemPermissions(mActivity)) {
            Intent mIntent = new Intent(mActivity, NewCameraActivity.class);
            mActivity.startActivity(mIntent);
        }
    }
}
