/*
 * Stand-in for the phone's tethering service, which Robolectric lacks: starting tethering turns the
 * soft AP on (state 13) and answers started through the caller's executor, or failed where the phone
 * does not support tethering (the tether_supported setting at 0); stopping turns it off (11). While
 * the service is not connected, a start waits and no answer comes.
 */
package standin;

import android.net.TetheringManager;
import android.os.Build;
import android.provider.Settings;
import java.util.concurrent.Executor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TetheringManager.class, minSdk = Build.VERSION_CODES.R, isInAndroidSdk = false)
public class DeviceTethering {
  static final int AP_DISABLED = 11;
  static final int AP_ENABLED = 13;
  private static final int TETHER_ERROR_UNSUPPORTED = 3;

  static int apState = AP_DISABLED;
  public static boolean serviceConnected = true;

  @Implementation
  protected void startTethering(
      TetheringManager.TetheringRequest request,
      Executor executor,
      TetheringManager.StartTetheringCallback callback) {
    if (!serviceConnected) return;
    if (Settings.Global.getInt(
            RuntimeEnvironment.getApplication().getContentResolver(), "tether_supported", 1)
        == 0) {
      executor.execute(() -> callback.onTetheringFailed(TETHER_ERROR_UNSUPPORTED));
      return;
    }
    apState = AP_ENABLED;
    executor.execute(callback::onTetheringStarted);
  }

  @Implementation
  protected void stopTethering(int type) {
    apState = AP_DISABLED;
  }

  /** A new phone's soft AP is off and its tethering service connected. */
  public static void reset() {
    apState = AP_DISABLED;
    serviceConnected = true;
  }
}
