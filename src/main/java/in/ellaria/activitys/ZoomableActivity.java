/*
 * Loads the intent's image link into a ZoomableDraweeView through Fresco. A
 * DefaultZoomableController handles the pinch gestures, and the image is fitted inside the view. A
 * missing or empty link finishes the screen before any view setup. The close button goes through
 * onBackPressed, so it leaves the same way as the back key.
 */
package in.ellaria.activitys;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;

import in.ellaria.R;
import in.ellaria.customviews.DefaultZoomableController;
import in.ellaria.customviews.ZoomableDraweeView;

/**
 * Shows one photo (extra imageLink, a URL) full screen with pinch zoom. Finishes when there is no
 * link.
 */
public class ZoomableActivity extends BaseActivity {

    private ZoomableDraweeView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoomable);

        String imageLink = getIntent().getStringExtra("imageLink");
        // Returning right after finish stops the rest of onCreate from parsing a null or empty
        // link.
        if (imageLink == null || imageLink.equals("")) {
            finish();
            return;
        }

        mImage = (ZoomableDraweeView) findViewById(R.id.zoomable_image);
        DefaultZoomableController zoomableController = new DefaultZoomableController();
        zoomableController.setEnabled(true);
        mImage.setZoomableController(zoomableController);

        // setOldController lets Fresco reuse the view's current controller where it can, instead
        // of building one from scratch.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(imageLink))
                .setOldController(mImage.getController())
                .build();
        // FIT_CENTER shows the whole photo scaled to fit inside the view, with empty bands where
        // the aspect ratios differ; zooming starts from that fitted size.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build();
        mImage.setHierarchy(hierarchy);
        mImage.setController(controller);

        findViewById(R.id.zoomable_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
