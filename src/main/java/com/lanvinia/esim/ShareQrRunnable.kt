/*
 * Calls module.shareQr with id, size and bits, resolving the promise with its result or rejecting
 * with ESIM_QR_SHARE when it throws.
 */
package com.lanvinia.esim

import expo.modules.kotlin.Promise

internal class ShareQrRunnable(
  private val promise: Promise,
  private val module: MarsEsimModule,
  private val id: String,
  private val size: Int,
  private val bits: String,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.shareQr(id, size, bits))
    } catch (e: Exception) {
      promise.reject(
        "ESIM_QR_SHARE",
        "无法打开分享面板，请保存图片后传到另一台设备",
        null,
      )
    }
  }
}
