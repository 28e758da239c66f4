/*
 * Stand-in for Expo's ReactActivityDelegateWrapper, the host of the app's modules: when the
 * activity is created it creates each module that ExpoModulesPackageList names, bound to the
 * application context and the activity, and keeps their definitions by name for the JavaScript
 * side; when the activity is destroyed, each module's OnDestroy runs.
 */
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData

class ReactActivityDelegateWrapper(
  private val activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  val modules = LinkedHashMap<String, ModuleDefinitionData>()

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    for (type in ExpoModulesPackageList.getModulesList()) {
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = AppContext(activity.applicationContext, activity)
      val definition = module.definition()
      modules[definition.name] = definition
    }
  }

  override fun onDestroy() {
    modules.values.forEach { it.onDestroy?.invoke() }
    delegate.onDestroy()
  }

  override fun onBackPressed() = delegate.onBackPressed()
}
