/*
 * Two-method contract: onActivity receives the host and isReady reports the slot's state.
 */
package app.lifecycle;

import android.app.Activity;

/** An ad slot that is handed the activity until it is ready. */
public interface ActivityCallback {
    void onActivity(Activity activity);

    boolean isReady();
}
