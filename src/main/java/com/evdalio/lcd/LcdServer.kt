package com.evdalio.lcd

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * TCP server that receives LCD show/ping commands and hands them to the app.
 *
 * The listener is bound at start, independent of any client; having zero
 * clients is the normal resting state, not an error.
 *
 * Threading:
 *  • one thread owns the listening socket (accept loop)
 *  • each connected client gets one serial reader thread, which reads
 *    frames, applies them via [onCommand], and writes the ack/nack back
 *    inline, so the ack is sent only after the command was applied.
 */
class LcdServer(
    private val onCommand: (Inbound, peer: String) -> Unit,
    private val onStateChanged: (State) -> Unit,
) {

    data class State(
        val listening: Boolean,
        val port: Int,
        val clients: Int,
        /** Human-readable reason for a bind failure, or null. */
        val error: String? = null,
        /** Host address of the most recent client that sent a frame. */
        val lastPeer: String? = null,
    )

    private companion object {
        const val TAG = "LcdServer"

        /** Max characters in a single frame; a longer frame drops the connection. */
        const val MAX_LINE_CHARS = 64 * 1024

        /** Client read timeout. */
        const val READ_TIMEOUT_MS = 10 * 60 * 1000
    }

    @Volatile
    var deviceName: String = Prefs.DEFAULT_NAME

    val isListening: Boolean get() = running.get() && serverSocket?.isClosed == false

    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private val clients = Collections.synchronizedSet(LinkedHashSet<Socket>())

    private var lastPeer: String? = null

    private var boundPort: Int = 0

    /** The last bind failure, kept so that later publishes (closing clients) do not drop it. */
    @Volatile
    private var bindError: String? = null

    @Synchronized
    fun start(port: Int) {
        if (running.get() && boundPort == port && serverSocket?.isClosed == false) return
        bindError = null
        stop()
        running.set(true)
        boundPort = port
        val t = Thread({ acceptLoop(port) }, "lcd-accept-$port")
        t.isDaemon = true
        acceptThread = t
        t.start()
    }

    @Synchronized
    fun stop() {
        running.set(false)
        try { serverSocket?.close() } catch (e: Exception) { Log.d(TAG, "closing server socket: ${e.message}") }
        serverSocket = null
        synchronized(clients) {
            clients.toList().forEach { s ->
                try { s.close() } catch (e: Exception) { Log.d(TAG, "closing client: ${e.message}") }
            }
            clients.clear()
        }
        acceptThread = null
        publish(null)
    }

    private fun acceptLoop(port: Int) {
        val socket: ServerSocket
        try {
            socket = ServerSocket()
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(port))
        } catch (e: Exception) {
            Log.e(TAG, "bind failed on $port", e)
            synchronized(this) {
                if (acceptThread !== Thread.currentThread()) return // a restart has replaced this loop
                running.set(false)
                bindError = describeBindFailure(e, port)
                publish(bindError)
            }
            return
        }
        synchronized(this) {
            // A restart while this loop was binding has replaced it; stop found no socket to close.
            if (acceptThread !== Thread.currentThread()) { socket.close(); return }
            serverSocket = socket
        }
        Log.i(TAG, "listening on 0.0.0.0:$port")
        publish(null)

        while (running.get() && !socket.isClosed) {
            val client = try {
                socket.accept()
            } catch (e: Exception) {
                if (running.get()) Log.w(TAG, "accept failed: ${e.message}")
                break
            }
            clients.add(client)
            publish(null)
            val peer = client.remoteSocketAddress?.toString() ?: "?"
            Thread({ serveClient(client) }, "lcd-client-$peer").apply {
                isDaemon = true
                start()
            }
        }
        try { socket.close() } catch (e: Exception) { Log.d(TAG, "closing listener: ${e.message}") }
        publish(null)
    }

    /**
     * Read frames off one client until it disconnects, replying to each with
     * exactly one ack/nack line.
     *
     * A frame longer than [MAX_LINE_CHARS] gets a nack and the connection
     * is dropped.
     */
    private fun serveClient(client: Socket) {
        val peer = client.inetAddress?.hostAddress ?: "?"
        Log.i(TAG, "client connected: $peer")
        try {
            client.tcpNoDelay = true
            client.soTimeout = READ_TIMEOUT_MS
            client.keepAlive = true
            val reader = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(client.getOutputStream(), Charsets.UTF_8))

            while (running.get() && !client.isClosed) {
                val raw = try {
                    readBoundedLine(reader, MAX_LINE_CHARS)
                } catch (e: Exception) {
                    Log.i(TAG, "read ended for $peer: ${e.message}")
                    break
                } ?: break // EOF

                if (raw.length > MAX_LINE_CHARS) {
                    Log.w(TAG, "oversized frame from $peer (${raw.length} chars) — dropping connection")
                    writeLine(writer, Protocol.nack(0, "frame_too_large", deviceName))
                    break
                }

                if (lastPeer != peer) { lastPeer = peer; publish(null) }
                val msg = Protocol.parse(raw)
                onCommand(msg, peer)

                val reply = when (msg) {
                    is Inbound.Show -> Protocol.ack(msg.command.seq, msg.command.screen, deviceName)
                    is Inbound.Ping -> Protocol.ack(msg.seq, Screen.IDLE, deviceName)
                    is Inbound.Bad -> Protocol.nack(msg.seq, msg.reason, deviceName)
                }
                if (!writeLine(writer, reply)) break
            }
        } catch (e: Exception) {
            Log.w(TAG, "client $peer failed: ${e.message}")
        } finally {
            try { client.close() } catch (e: Exception) { Log.d(TAG, "closing $peer: ${e.message}") }
            clients.remove(client)
            Log.i(TAG, "client disconnected: $peer")
            publish(null)
        }
    }

    /** Read one line terminated by "\n" or "\r\n". Stops after [limit] + 1
     *  characters so an unterminated frame cannot grow without bound; the
     *  caller sees the over-long result and drops the connection. Returns
     *  null at EOF when nothing was read. */
    private fun readBoundedLine(reader: BufferedReader, limit: Int): String? {
        val sb = StringBuilder()
        while (true) {
            val c = reader.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) {
                if (sb.isNotEmpty() && sb[sb.length - 1] == '\r') sb.setLength(sb.length - 1)
                return sb.toString()
            }
            sb.append(c.toChar())
            if (sb.length > limit + 1) return sb.toString()
        }
    }

    /** Write one frame. Returns false on I/O failure so the caller drops the
     *  connection rather than loop forever on a dead socket. */
    private fun writeLine(writer: BufferedWriter, line: String): Boolean {
        return try {
            writer.write(line)
            writer.write("\n")
            writer.flush()
            true
        } catch (e: Exception) {
            Log.w(TAG, "ack write failed: ${e.message}")
            false
        }
    }

    private fun describeBindFailure(e: Exception, port: Int): String = when {
        (e.message ?: "").lowercase().let { it.contains("eaddrinuse") || it.contains("address already in use") } ->
            "Port $port is already in use by another app on this panel."
        (e.message ?: "").lowercase().let { it.contains("eacces") || it.contains("permission denied") } ->
            "Android will not let an app bind port $port. Use a port above 1024."
        else -> "Could not listen on port $port: ${e.message}"
    }

    @Synchronized
    private fun publish(error: String?) {
        onStateChanged(
            State(
                listening = isListening,
                port = boundPort,
                clients = clients.size,
                error = error ?: bindError,
                lastPeer = lastPeer,
            )
        )
    }
}
