/*
 * Stand-in for React Native's ReactActivityDelegate: it keeps the name of the JavaScript component
 * that the activity shows. No JavaScript runs here, so nothing handles back.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {}

  public void onDestroy() {}

  public boolean onBackPressed() {
    return false;
  }
}
