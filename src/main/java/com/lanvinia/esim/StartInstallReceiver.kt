/*
 * Handles the broadcast that reports an embedded-subscription download result and settles it
 * through module.finish. Success finishes as installed. A resolvable error launches the system
 * resolution activity at most once, guarded by module.resolutionStarted, and passes callback as
 * the intent for the next result. Any other code finishes as failed, with the result and detailed
 * codes in the message.
 */
package com.lanvinia.esim

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.euicc.EuiccManager

class StartInstallReceiver internal constructor(
  private val action: String,
  private val module: MarsEsimModule,
  private val mgr: EuiccManager,
  private val callback: PendingIntent,
) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != action) return
    when (resultCode) {
      EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK -> module.finish(true, null, "installed")
      EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR ->
        if (module.resolutionStarted) {
          module.finish(false, "系统确认尚未完成，可从系统添加入口继续", "failed")
        } else {
          // The flag is set before launching, so a second resolvable error finishes as failed
          // instead of opening the resolution screen again.
          module.resolutionStarted = true
          val activity = module.appContext.currentActivity
          if (activity == null) {
            module.finish(false, "请回到 APP 前台，再打开系统添加入口", "failed")
            return
          }
          try {
            mgr.startResolutionActivity(activity, 0, intent, callback)
          } catch (e: Exception) {
            module.finish(false, "无法打开系统确认，请使用系统添加入口", "failed")
          }
        }
      else -> {
        // Falls back to 0 when the broadcast carries no detailed code.
        val detail = intent.getIntExtra(
          EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE,
          0,
        )
        module.finish(
          false,
          "系统未完成安装（结果 $resultCode，详情 $detail）。请使用系统添加，或联系店铺核对。",
          "failed",
        )
      }
    }
  }
}
