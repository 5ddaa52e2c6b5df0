package in.ellaria.utils.hashtagsUtils;

import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

import in.ellaria.EllariaApplication;

/**
 * Resource look-ups that need no Context of their own: they use the application's, so they work
 * in field initialisers of objects built before any view exists.
 */
public class ResourceUtils {

    public static int getColor(@ColorRes int colorRes) {
        return ContextCompat.getColor(EllariaApplication.getAppContext(), colorRes);
    }
}
