/*
 * Stand-in for Expo's AppContext: the Android context and the current activity that a module is
 * bound to.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
