/*
 * Supplies the reflected Kotlin type String whenever it is invoked.
 */
package com.lanvinia.esim

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionType5 : () -> KType {
  override operator fun invoke(): KType = typeOf<String>()
}
