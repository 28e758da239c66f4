/*
 * Stand-in for the JavaScript app, which is not part of this project: it launches MainActivity
 * under Robolectric through the host, then reads one call per line, `Module.function` and its
 * arguments as JSON values, waits for the promise and prints its value as JSON, or
 * `error <code>: <message>` for a rejection, and on standard error what the phone opened. End of
 * input destroys the activity.
 */
package standin

import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.time.Duration
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Robolectric runs the app only inside a JUnit run, so the session is one.
@RunWith(RobolectricTestRunner::class)
class Console {
  @Test
  fun session() {
    val controller = Host.start()
    val application = RuntimeEnvironment.getApplication()
    // --allow-install: the user has let this app install packages (the page openUpdatePermission opens).
    shadowOf(application.packageManager).setCanRequestPackageInstalls(System.getProperty(ALLOW_INSTALL) != null)
    // Lines are read on another thread, so that the phone's main looper runs while the console waits.
    val lines = LinkedBlockingQueue<Optional<String>>()
    thread(isDaemon = true) {
      BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8)).lineSequence().forEach { lines.put(Optional.of(it)) }
      lines.put(Optional.empty())
    }
    while (true) {
      val next = lines.poll(10, TimeUnit.MILLISECONDS)
      if (next == null) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        continue
      }
      val line = next.orElse(null)?.trim() ?: break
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
      // What the phone opened, on standard error.
      for (opener in listOf(shadowOf(application), shadowOf(controller.get()))) {
        generateSequence { opener.nextStartedActivity }.forEach { System.err.println("opened: $it") }
      }
    }
    controller.pause().stop().destroy()
  }

  private fun json(value: Any?): String = when (val wrapped = JSONObject.wrap(value)) {
    null, JSONObject.NULL -> "null"
    is String -> JSONObject.quote(wrapped)
    else -> wrapped.toString()
  }

  companion object {
    private const val ALLOW_INSTALL = "console.allowInstall"

    @JvmStatic
    fun main(arguments: Array<String>) {
      if ("--allow-install" in arguments) System.setProperty(ALLOW_INSTALL, "true")
      val result = JUnitCore().run(Console::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
