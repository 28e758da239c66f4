/*
 * Subclasses FileProvider without overrides, so its content-URI file sharing is inherited
 * unchanged.
 */
package com.lanvinia.esim

import androidx.core.content.FileProvider

class EsimQrProvider : FileProvider()
