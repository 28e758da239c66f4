/*
 * Stand-in for the JavaScript app, which is not part of this project: it launches MainActivity
 * under Robolectric through the host, then reads one call per line, `Module.function` and its
 * arguments as JSON values, waits for the promise and prints its value as JSON, or
 * `error <code>: <message>` for a rejection. End of input destroys the activity.
 */
package standin

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.system.exitProcess
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric runs the app only inside a JUnit run, so the session is one.
@RunWith(RobolectricTestRunner::class)
class Console {
  @Test
  fun session() {
    val controller = Host.start()
    val input = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
    while (true) {
      val line = input.readLine()?.trim() ?: break
      if (line.isEmpty()) continue
      val answer = try {
        val name = line.substringBefore(' ')
        require('.' in name) { "expected Module.function" }
        val arguments = mutableListOf<Any?>()
        val tokener = JSONTokener(line.substringAfter(' ', "").trim())
        while (tokener.more()) arguments += tokener.nextValue().takeIf { it != JSONObject.NULL }
        val call = Host.await(Host.call(controller.get(), name.substringBefore('.'), name.substringAfter('.'), *arguments.toTypedArray()))
        if (call.code != null) "error ${call.code}: ${call.message}" else json(call.value)
      } catch (error: IllegalArgumentException) {
        "error: ${error.message}"
      } catch (error: JSONException) {
        "error: arguments are not JSON: ${error.message}"
      }
      println(answer)
    }
    controller.pause().stop().destroy()
  }

  private fun json(value: Any?): String = when (val wrapped = JSONObject.wrap(value)) {
    null, JSONObject.NULL -> "null"
    is String -> JSONObject.quote(wrapped)
    else -> wrapped.toString()
  }

  companion object {
    @JvmStatic
    fun main(arguments: Array<String>) {
      val result = JUnitCore().run(Console::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
