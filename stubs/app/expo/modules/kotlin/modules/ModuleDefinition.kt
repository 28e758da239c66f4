/*
 * Stand-in for Expo's module definition DSL: Name, AsyncFunction with 0 to 4 typed arguments (a
 * trailing Promise among them), AsyncFunctionWithPromise and OnDestroy. A function without a
 * Promise resolves with what its body returns and rejects with the message of what it throws; one
 * with a Promise leaves settling to its body.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

/** One function the JavaScript side can call, with the types of the arguments it takes. */
class ModuleFunction(val argumentTypes: List<Class<*>>, private val body: (Array<Any?>, Promise) -> Unit) {
  fun call(arguments: List<Any?>, promise: Promise) = body(arguments.toTypedArray(), promise)
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, ModuleFunction>,
  val onDestroy: (() -> Unit)?,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, ModuleFunction>()
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi
  internal fun add(name: String, types: Array<Class<*>>, body: (Array<Any?>) -> Any?) {
    functions[name] = if (types.lastOrNull() == Promise::class.java) {
      ModuleFunction(types.dropLast(1)) { arguments, promise -> body(arguments + promise) }
    } else {
      ModuleFunction(types.toList()) { arguments, promise ->
        val value = try {
          body(arguments)
        } catch (error: Exception) {
          return@ModuleFunction promise.reject("ERR_UNEXPECTED", error.message, error)
        }
        promise.resolve(value)
      }
    }
  }

  // Not generic, so a lambda without parameters picks this one over the one-argument form.
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(name, arrayOf()) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, arrayOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, arrayOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, arrayOf(P0::class.java, P1::class.java, P2::class.java)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, arrayOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <reified P0> AsyncFunctionWithPromise(name: String, crossinline body: (P0, Promise) -> Unit) =
    AsyncFunction(name, body)

  inline fun <reified P0, reified P1> AsyncFunctionWithPromise(name: String, crossinline body: (P0, P1, Promise) -> Unit) =
    AsyncFunction(name, body)

  inline fun <reified P0, reified P1, reified P2> AsyncFunctionWithPromise(
    name: String,
    crossinline body: (P0, P1, P2, Promise) -> Unit,
  ) = AsyncFunction(name, body)

  fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
