/*
 * An empty FileProvider subclass that gives the app its own provider class.
 */
package com.lanvinia.device

import androidx.core.content.FileProvider

class AppUpdateProvider : FileProvider()
