/*
 * Stand-in for Expo's Module: the host binds it to an AppContext and reads its definition.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
