/*
 * Supplies the reflected Kotlin type Int whenever it is invoked.
 */
package com.lanvinia.esim

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionType17 : () -> KType {
  override operator fun invoke(): KType = typeOf<Int>()
}
