/*
 * The stand-in host around the app, shared by the console and the tests: it starts a new phone's
 * stand-ins (an empty AndroidKeyStore, an idle eUICC and soft AP, no grant to write settings), lets the phone's package manager report the installed app's signer
 * from its APK, launches MainActivity as Android does, and calls the modules by name as the
 * JavaScript side does.
 */
package standin

import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import com.lanvinia.mifi.MainActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.Promise
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Host {
  fun start(): ActivityController<MainActivity> {
    AndroidKeyStore.install()
    DeviceEuiccManager.reset()
    DeviceTethering.reset()
    val application = RuntimeEnvironment.getApplication()
    // A new phone has not let the app modify system settings.
    shadowOf(application.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), application.packageName, AppOpsManager.MODE_DEFAULT)
    val packageManager = application.packageManager
    shadowOf(packageManager).getInternalMutablePackageInfo(application.packageName).signingInfo =
      packageManager.getPackageArchiveInfo(application.applicationInfo.sourceDir, PackageManager.GET_SIGNING_CERTIFICATES)
        ?.signingInfo
    return Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /** A call's promise, as the JavaScript side holds it. */
  class Call : Promise {
    @Volatile var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) = settle { this.value = value }

    override fun reject(code: String, message: String?, cause: Throwable?) = settle {
      this.code = code
      this.message = message
    }

    private fun settle(store: () -> Unit) = synchronized(this) {
      if (!settled) {
        store()
        settled = true
      }
    }
  }

  /**
   * Calls Module.function with arguments as JSON gives them (numbers, strings, booleans) and runs
   * the work it posted on the main looper. A wrong module, function or argument throws
   * IllegalArgumentException.
   */
  fun call(activity: MainActivity, module: String, function: String, vararg arguments: Any?): Call {
    val modules = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).modules
    val definition = modules[module] ?: throw IllegalArgumentException("unknown module $module")
    val target = definition.functions[function] ?: throw IllegalArgumentException("unknown function $module.$function")
    val types = target.argumentTypes
    require(arguments.size == types.size) { "$module.$function takes ${types.size} arguments" }
    val values = arguments.mapIndexed { index, value ->
      val type = types[index]
      when {
        type == java.lang.Integer::class.java && value is Number && value.toDouble() == value.toInt().toDouble() -> value.toInt()
        type == java.lang.Double::class.java && value is Number -> value.toDouble()
        type.isInstance(value) -> value
        else -> throw IllegalArgumentException("argument ${index + 1} of $module.$function must be ${type.simpleName}")
      }
    }
    return Call().also {
      target.call(values, it)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  /** Waits for the call to settle, with the main looper's clock following the wall clock. */
  fun await(call: Call): Call {
    while (!call.settled) {
      Thread.sleep(10)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    return call
  }
}
