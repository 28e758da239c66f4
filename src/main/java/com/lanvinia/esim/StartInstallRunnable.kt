/*
 * Defers module.startInstall with the activation, id and promise to whichever thread runs this
 * Runnable.
 */
package com.lanvinia.esim

import expo.modules.kotlin.Promise

internal class StartInstallRunnable(
  private val module: MarsEsimModule,
  private val activation: String,
  private val id: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    module.startInstall(activation, id, promise)
  }
}
