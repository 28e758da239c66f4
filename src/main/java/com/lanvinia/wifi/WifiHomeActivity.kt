package com.lanvinia.wifi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class WifiHomeActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Reopens the app's launch activity with the wifi deep link.
    packageManager.getLaunchIntentForPackage(packageName)?.apply {
      action = Intent.ACTION_VIEW
      data = Uri.parse("marsmifi://wifi")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      startActivity(this)
    }
    // Always finishes, even without a launch intent.
    finish()
  }
}
