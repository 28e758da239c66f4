/*
 * Checks how MainActivity is wired: its theme, its React component and the three Expo modules
 * exposed by ExpoModulesPackageList. It also checks that a pending eSIM install survives a
 * configuration change but settles when the activity is destroyed, and that back press finishes
 * the activity. A last test covers WifiHomeActivity, which forwards to the app's wifi deep link
 * and then finishes.
 */
package com.lanvinia.mifi

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.telephony.euicc.EuiccManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.lanvinia.wifi.WifiHomeActivity
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Host

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsWithThemeComponentAndModules() {
    val activity = Host.start().get()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertEquals("main", delegate.mainComponentName)
    // The modules are keyed by name, in the order the package list gives.
    assertEquals(listOf("MarsDevice", "MarsEsim", "MarsWifi"), delegate.modules.keys.toList())
    val call = Host.call(activity, "MarsDevice", "newRequestId")
    // The 36 characters of lowercase hex and dashes have the layout of a UUID string.
    assertTrue(call.value.toString().matches(Regex("[0-9a-f-]{36}")))
    assertEquals(false, DefaultNewArchitectureEntryPoint.fabricEnabled)
  }

  @Test
  fun destroyRunsOnDestroy() {
    val controller = Host.start()
    val context = RuntimeEnvironment.getApplication()
    shadowOf(context.getSystemService(EuiccManager::class.java)).setIsEnabled(true)
    val code = "LPA:1\$smdp.example.com\$MATCH-1"
    Host.call(controller.get(), "MarsEsim", "cacheActivation", "profile-1", code)
    val install = Host.call(controller.get(), "MarsEsim", "installEsim", "profile-1", code)
    // The install is left waiting because no eUICC result is delivered in this test.
    assertEquals(false, install.settled)
    // A theme or rotation change keeps the activity, its modules and the running install.
    val night = Configuration(context.resources.configuration).apply { uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL }
    // Night mode is switched through the controller.
    controller.configurationChange(night)
    assertEquals(false, install.settled)
    // Destroy settles the pending install as unknown with an empty error instead of leaving it
    // open.
    controller.pause().stop().destroy()
    assertEquals(mapOf("success" to false, "error" to "", "outcome" to "unknown"), install.value)
  }

  @Test
  fun backPressRunsDefaultHandling() {
    val activity = Host.start().get()
    // With no handler of its own taking the back press, the default handling finishes the
    // activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun homeScreenReopensAppOnWifiLink() {
    // setup runs the whole lifecycle, and during it the activity starts MainActivity on the wifi
    // link and then finishes.
    val activity = Robolectric.buildActivity(WifiHomeActivity::class.java).setup().get()
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals(Uri.parse("marsmifi://wifi"), started.data)
    assertEquals(MainActivity::class.java.name, started.component?.className)
    // NEW_TASK is set on the forwarded intent.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    assertTrue(activity.isFinishing)
  }
}
