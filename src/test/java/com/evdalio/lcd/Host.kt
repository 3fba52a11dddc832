package com.evdalio.lcd

import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs what the app's threads posted to the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Moves the main looper's clock on by [ms] and runs what falls due. */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits (pumping the main looper) until the controller's server state meets [ok]. */
fun awaitServer(ok: (LcdServer.State) -> Boolean) {
    repeat(200) {
        idle()
        if (ok(LcdApp.controller().currentServerState())) return
        Thread.sleep(25)
    }
    fail("server state never matched: ${LcdApp.controller().currentServerState()}")
}

/** Moves this test's app to a free port, as settings would, and waits until it listens. */
fun listenOnFreePort(): Int {
    val port = ServerSocket(0).use { it.localPort }
    LcdApp.controller().prefs.listenPort = port
    LcdApp.controller().restartServer()
    awaitServer { it.listening && it.port == port }
    return port
}

/** A host connected to the panel over TCP. */
class Host(port: Int) : AutoCloseable {
    private val socket = Socket("127.0.0.1", port).apply { soTimeout = 5_000 }
    private val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))

    /** Sends one frame and returns its ack, after the main looper has run what the frame posted. */
    fun send(frame: String): JSONObject {
        socket.getOutputStream().write("$frame\n".toByteArray())
        return JSONObject(reader.readLine()).also { idle() }
    }

    override fun close() = socket.close()
}
