/*
 * Stand-in for the phone's soft-AP calls, beyond Robolectric's ShadowWifiManager: the AP state comes
 * from the tethering stand-in, and the soft-AP configuration is only read with the system's
 * OVERRIDE_WIFI_CONFIG permission, as on the phone.
 */
package standin;

import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class DeviceWifiManager extends ShadowWifiManager {
  @Implementation
  protected int getWifiApState() {
    return DeviceTethering.apState;
  }

  @Override
  @Implementation
  protected Object getSoftApConfiguration() {
    checkOverride();
    return super.getSoftApConfiguration();
  }

  @Override
  @Implementation
  protected WifiConfiguration getWifiApConfiguration() {
    checkOverride();
    return super.getWifiApConfiguration();
  }

  private static void checkOverride() {
    if (RuntimeEnvironment.getApplication().checkSelfPermission("android.permission.OVERRIDE_WIFI_CONFIG")
        != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("App not allowed to read or update stored WiFi Ap config");
    }
  }
}
