/*
 * Posts a map as a JSON body to an Embrace endpoint, with the base URL taken from the project
 * setting or the public API default. A non-2xx status and any Exception raised while connecting,
 * serializing or writing are only logged as warnings, so send does not throw them.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.getBaseUrl
import io.embrace.android.gradle.swazzler.util.findRootCause
import org.gradle.api.Project
import java.net.HttpURLConnection
import java.net.URL

internal class BuildDataSender(project: Project) {

    private val baseUrl = project.getBaseUrl() ?: DEFAULT_BASE_URL
    private val logger = project.logger

    fun send(endpoint: EmbraceEndpoint, data: Map<String, Any>) {
        try {
            val connection = URL(baseUrl + endpoint.url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(Gson().toJson(data).toByteArray()) }
            // Reading responseCode completes the request and waits for the reply; a status outside
            // 200..299 is logged, not thrown.
            if (connection.responseCode !in 200..299) {
                logger.warn("Embrace: ${endpoint.url} answered ${connection.responseCode}")
            }
        } catch (ex: Exception) {
            // Logs the innermost cause instead of the wrapping exception.
            logger.warn("Embrace: posting to ${endpoint.url} failed: ${findRootCause(ex)}")
        }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.embrace.io"
    }
}
