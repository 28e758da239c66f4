package expo.modules

import com.lanvinia.device.MarsDeviceModule
import com.lanvinia.esim.MarsEsimModule
import com.lanvinia.wifi.MarsWifiModule
import expo.modules.kotlin.modules.Module

/**
 * The app's native modules, as Expo's autolinking lists them for the host.
 */
object ExpoModulesPackageList {
  @JvmStatic
  fun getModulesList(): List<Class<out Module>> =
    listOf(MarsDeviceModule::class.java, MarsEsimModule::class.java, MarsWifiModule::class.java)
}
