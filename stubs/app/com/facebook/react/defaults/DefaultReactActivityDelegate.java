/*
 * Stand-in for React Native's DefaultReactActivityDelegate: the delegate that is also told whether
 * the new renderer (Fabric) is on, which nothing renders here.
 */
package com.facebook.react.defaults;

import android.app.Activity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
