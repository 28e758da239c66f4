/*
 * Stand-in for the phone's eUICC, beyond Robolectric's ShadowEuiccManager: it takes download,
 * switch and resolution requests and keeps the callback that the eUICC's result goes to. Whoever
 * plays the eUICC sends that result with answer(), as the eUICC's result broadcast.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEuiccManager;

@Implements(value = EuiccManager.class, minSdk = Build.VERSION_CODES.P)
public class DeviceEuiccManager extends ShadowEuiccManager {
  /** What the eUICC was asked, oldest first: "download CODE", "switch ID" or "resolve". */
  public static final List<String> requests = new ArrayList<>();
  private static PendingIntent callback;

  @Implementation
  protected void downloadSubscription(
      DownloadableSubscription subscription, boolean switchAfterDownload, PendingIntent callbackIntent) {
    requests.add("download " + subscription.getEncodedActivationCode());
    callback = callbackIntent;
  }

  @Implementation
  protected void switchToSubscription(int subscriptionId, PendingIntent callbackIntent) {
    requests.add("switch " + subscriptionId);
    callback = callbackIntent;
  }

  @Implementation
  protected void startResolutionActivity(
      Activity activity, int requestCode, Intent resultIntent, PendingIntent callbackIntent) {
    requests.add("resolve");
    callback = callbackIntent;
  }

  /** Sends the eUICC's result for the last request, with its result and detailed codes. */
  public static void answer(Context context, int resultCode, int detailedCode) {
    Intent result = new Intent(shadowOf(callback).getSavedIntent())
        .putExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, detailedCode);
    context.sendOrderedBroadcast(result, null, null, null, resultCode, null, null);
  }

  /** A new phone's eUICC has been asked nothing. */
  public static void reset() {
    requests.clear();
    callback = null;
  }
}
