/*
 * Runs module.openInstallLink for one id and resolves the promise with its result, or rejects with
 * ESIM_LINK_OPEN on any exception.
 */
package com.lanvinia.esim

import expo.modules.kotlin.Promise

internal class OpenLinkRunnable(
  private val promise: Promise,
  private val module: MarsEsimModule,
  private val id: String,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.openInstallLink(id))
    } catch (e: Exception) {
      promise.reject(
        "ESIM_LINK_OPEN",
        "系统链接打开结果未确认，请先核对卡列表",
        null,
      )
    }
  }
}
