/*
 * Maps a single 0 to 100 slider value onto the settings of the GPUImage filters it knows.
 * FilterAdjuster chooses an Adjuster subclass once, in its constructor, by the filter's type and
 * stores the filter in it. adjust then turns the percentage into each setting through a linear
 * range. Filter types that match none of the checks get no adjuster, and adjust does nothing for
 * them.
 */
package in.ellaria.activitys.camera;

import jp.co.cyberagent.android.gpuimage.GPUImage3x3TextureSamplingFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;

/**
 * Helpers for the comic editor's GPUImage filters.
 */
public class GPUImageFilterTools {

    /**
     * Sets a filter's main strength from a percentage (0..100). Filters without such a setting
     * are left as they are.
     */
    public static class FilterAdjuster {

        private final Adjuster<? extends GPUImageFilter> adjuster;

        public FilterAdjuster(final GPUImageFilter filter) {
            // The checks run in this order, so a filter matching an earlier type gets that
            // adjuster and never reaches the generic GPUImage3x3TextureSamplingFilter branch.
            if (filter instanceof GPUImageToonFilter) {
                adjuster = new ToonAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSobelEdgeDetection) {
                adjuster = new SobelAdjuster().filter(filter);
            } else if (filter instanceof GPUImageEmbossFilter) {
                adjuster = new EmbossAdjuster().filter(filter);
            } else if (filter instanceof GPUImageBulgeDistortionFilter) {
                adjuster = new BulgeDistortionAdjuster().filter(filter);
            } else if (filter instanceof GPUImage3x3TextureSamplingFilter) {
                // The Laplacian filter, among others: the sampling distance.
                adjuster = new GPU3x3TextureAdjuster().filter(filter);
            } else {
                // Null marks a filter with no adjustable strength, and adjust tests for it.
                adjuster = null;
            }
        }

        public void adjust(final int percentage) {
            if (adjuster != null) {
                adjuster.adjust(percentage);
            }
        }

        private abstract class Adjuster<T extends GPUImageFilter> {
            private T filter;

            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(final GPUImageFilter filter) {
                // The unchecked cast holds because the constructor pairs each Adjuster subclass
                // only with a filter that passed the matching instanceof check.
                this.filter = (T) filter;
                return this;
            }

            public T getFilter() {
                return filter;
            }

            public abstract void adjust(int percentage);

            protected float range(final int percentage, final float start, final float end) {
                // Linear interpolation: 50 over 0 to 5 gives 2.5, and 50 over -1 to 1 gives 0.
                // Values outside 0..100 are not clamped, so 150 over 0 to 1 gives 1.5.
                return (end - start) * percentage / 100.0f + start;
            }
        }

        private class ToonAdjuster extends Adjuster<GPUImageToonFilter> {
            @Override
            public void adjust(final int percentage) {
                getFilter().setThreshold(range(percentage, 0.0f, 1.0f));
                // At 50 percent this sets a threshold of 0.5 and 12.5 quantization levels.
                getFilter().setQuantizationLevels(range(percentage, 5.0f, 20.0f));
            }
        }

        private class SobelAdjuster extends Adjuster<GPUImageSobelEdgeDetection> {
            @Override
            public void adjust(final int percentage) {
                getFilter().setLineSize(range(percentage, 0.0f, 5.0f));
            }
        }

        private class EmbossAdjuster extends Adjuster<GPUImageEmbossFilter> {
            @Override
            public void adjust(final int percentage) {
                getFilter().setIntensity(range(percentage, 0.0f, 4.0f));
            }
        }

        private class BulgeDistortionAdjuster extends Adjuster<GPUImageBulgeDistortionFilter> {
            @Override
            public void adjust(final int percentage) {
                getFilter().setRadius(range(percentage, 0.0f, 1.0f));
                // Radius and scale move together: 0 gives radius 0 and scale -1, and 100 gives
                // radius 1 and scale 1.
                getFilter().setScale(range(percentage, -1.0f, 1.0f));
            }
        }

        private class GPU3x3TextureAdjuster extends Adjuster<GPUImage3x3TextureSamplingFilter> {
            @Override
            public void adjust(final int percentage) {
                getFilter().setLineSize(range(percentage, 0.0f, 5.0f));
            }
        }
    }
}
