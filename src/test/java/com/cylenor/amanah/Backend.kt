package com.cylenor.amanah

import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * The backend stand-in (stubs/backend), started once for the whole test run on a free port of 127.0.0.1. The app's
 * Config.BACKEND_URL reads the address from the system property amanah.backend, set here before the app reads it.
 */
object Backend {
    val url: String by lazy {
        System.getProperty("amanah.backend") ?: start()
    }

    private fun start(): String {
        val process = ProcessBuilder("node", "stubs/backend/server.js", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
            ?: error("the backend stand-in did not start")
        val address = "http://127.0.0.1:" + line.removePrefix("listening ").trim() + "/"
        System.setProperty("amanah.backend", address)
        return address
    }

    /** Back to the starting data of stubs/backend/data.json. */
    fun reset() {
        call("POST", "__reset")
    }

    fun state(): JSONObject = JSONObject(call("GET", "__state"))

    fun outbox(): JSONArray = JSONArray(call("GET", "__outbox"))

    /** The bank's or QRIS's side of a deposit top-up: POST /__pay pays the request refId, while it is pending. */
    fun pay(refId: String): JSONObject = JSONObject(call("POST", "__pay", JSONObject().put("ref_id", refId).toString()))

    private fun call(method: String, path: String, body: String? = null): String {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.write(body.toByteArray())
        }
        return connection.inputStream.bufferedReader().readText()
    }

    /** Runs the main looper until done() holds (Volley answers on the main thread), for at most 10 seconds. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
