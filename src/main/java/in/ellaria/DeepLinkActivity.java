/*
 * Opens a profile from a VIEW link whose host contains "profile", using the link's last path
 * segment as a numeric id. Otherwise it falls back to MainActivity for a signed-in user, or backs
 * out, and then finishes.
 */
package in.ellaria;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.ellaria.activitys.MainActivity;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

public class DeepLinkActivity extends AppCompatActivity {

    private final String TAG = "DeepLinkActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent;
        Intent intent = getIntent();

        Utils.Log(TAG, intent.toString());

        String action = intent.getAction();
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && !intent.getDataString().isEmpty() && intent.getData().getHost().contains("profile")) {

            // the profile id is the last path segment of the link
            String id = intent.getData().getLastPathSegment() != null ? intent.getData().getLastPathSegment() : "";
            Utils.Log(TAG, "id: " + id);

            // An id such as 123 parses to 123L, while text such as abc makes Long.parseLong throw
            // NumberFormatException, which lands in the catch fallback.
            if (!id.isEmpty()) {
                try {
                    ActionHelper.openProfile(DeepLinkActivity.this, Long.parseLong(id), "Veemer");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A user id above -1 is treated here as signed in and gets MainActivity; -1 or
                    // lower backs out instead.
                    if (UserInstance.getInstance().getmUserIdLong() > -1) {
                        mainIntent = new Intent(this, MainActivity.class);
                        startActivity(mainIntent);
                    } else
                        onBackPressed();
                }
            } else {
                if (UserInstance.getInstance().getmUserIdLong() > -1) {
                    mainIntent = new Intent(this, MainActivity.class);
                    startActivity(mainIntent);
                } else
                    onBackPressed();
            }

            // Replaces the consumed link so that a later getIntent() here returns an empty intent
            // instead of the same link.
            setIntent(new Intent());
        }
        // Any other intent has nothing to show either, so every branch ends here.
        finish();
    }
}
