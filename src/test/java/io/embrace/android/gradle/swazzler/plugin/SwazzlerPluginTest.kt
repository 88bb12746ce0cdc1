/*
 * Exercises the plugin on an in-memory ProjectBuilder project. It covers that build data
 * collection is off by default, that the build service posts both payloads to a local HTTP server
 * when closed, that a failed post does not throw, how settings parse, and how findRootCause walks
 * cause chains. Settings are supplied as extra properties, and Gradle event objects are dynamic
 * proxies.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import com.sun.net.httpserver.HttpServer
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildInfoReporterService
import io.embrace.android.gradle.swazzler.util.findRootCause
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskFailureResult
import org.gradle.tooling.events.task.TaskOperationDescriptor
import org.gradle.tooling.events.task.TaskSuccessResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy
import java.net.InetSocketAddress

class SwazzlerPluginTest {

    private val project = ProjectBuilder.builder().build()

    /**
     * Sets the named extra property to each value in turn and runs rule after each, returning the
     * results in the same order; a null value sets the property to null.
     */
    private fun <T> read(name: String, vararg values: String?, rule: Project.() -> T) =
        values.map { project.extensions.extraProperties.set(name, it); project.rule() }

    /**
     * Collection must be switched on before the plugin is applied; single() then fails unless
     * exactly one shared service was registered.
     */
    private fun reporterService(baseUrl: String): BuildInfoReporterService {
        read(EMBRACE_DISABLE_COLLECT_BUILD_DATA, "false") {}
        read(EMBRACE_BASE_URL, baseUrl) { pluginManager.apply("io.embrace.swazzler") }
        return project.gradle.sharedServices.registrations.single().service.get() as BuildInfoReporterService
    }

    /**
     * Each proxy method returns the answer keyed by its name, so getTaskPath gives ":test", and
     * every other method returns null.
     */
    private fun <T> fake(type: Class<T>, vararg answers: Pair<String, Any>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> answers.toMap()[m.name] })

    @Test
    fun `collection disabled by default registers no build service`() {
        project.pluginManager.apply("io.embrace.swazzler")
        assertTrue(project.gradle.sharedServices.registrations.isEmpty())
    }

    @Test
    fun `build service posts static and dynamic build data when closed`() {
        val received = mutableMapOf<String, String>()
        // Port 0 lets the system pick a free port; the handler keeps each body by request path and
        // replies 200 with no body, hence length -1.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            received[exchange.requestURI.path] = exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
        }
        server.start()
        reporterService("http://127.0.0.1:${server.address.port}").apply {
            // The success event needs no descriptor because onFinish reads it only for failures.
            onFinish(fake(FinishEvent::class.java, "getResult" to fake(TaskSuccessResult::class.java)))
            val failedTask = fake(TaskOperationDescriptor::class.java, "getTaskPath" to ":test")
            val failure = fake(TaskFailureResult::class.java)
            onFinish(fake(FinishEvent::class.java, "getDescriptor" to failedTask, "getResult" to failure))
            close()
        }
        server.stop(0)
        val start = received.getValue("/v2/debug/android/build_start")
        assertTrue(start, start.contains("\"pluginVersion\":\"5.5.0\"") && start.contains("\"processors\":"))
        // Compared as exact JSON, so the key order, taskCount then failedTasks, must hold.
        assertEquals("{\"taskCount\":2,\"failedTasks\":[\":test\"]}", received["/v2/debug/android/build_end"])
    }

    @Test
    fun `failed send does not throw`() {
        // Nothing is expected to listen on port 1, so both posts fail; the test passes only if
        // close does not throw.
        reporterService("http://127.0.0.1:1").close()
    }

    @Test
    fun `settings follow their rules`() {
        // As asserted, unset and "no" both keep the ASM transform API on, and only "FALSE" turns
        // it off.
        val useAsm = read(EMBRACE_USE_ASM_TRANSFORM_API, null, "no", "FALSE") { getUseAsmTransformApi() }
        assertEquals(listOf(true, true, false), useAsm)
        // Matching is case-sensitive: only lowercase "true" enables checkpoints, and the
        // configuration cache takes "true" but not "on".
        assertEquals(listOf(true, false), read(EMBRACE_TEST_CHECKPOINTS, "true", "TRUE") { isTestCheckpointsEnabled() })
        assertEquals(listOf(true, false), read(GRADLE_CONFIGURATION_CACHE, "true", "on") { isConfigurationCacheEnabled() })
        // "FALSE" still reads as disabled, while reporterService enables collection with lowercase
        // "false".
        assertEquals(listOf(true), read(EMBRACE_DISABLE_COLLECT_BUILD_DATA, "FALSE") { isCollectBuildDataDisabled() })
        // The Android build cache counts as on when unset and off for "false"; an unset JVM args
        // setting reads as an empty string.
        assertEquals(listOf(true, false), read(ANDROID_BUILD_CACHE, null, "false") { isAgpBuildCacheEnabled() })
        assertEquals(listOf(""), read(GRADLE_JVM_ARGS, null) { getJvmArgs() })
        // Reads a single instrumentation scope value: blank gives null, lowercase "project" gives
        // PROJECT, and an unknown value throws with a message naming the setting and the allowed
        // values.
        val scope = { value: String -> read(EMBRACE_INSTRUMENTATION_SCOPE, value) { getInstrumentationScope() }.single() }
        assertEquals(listOf(null, InstrumentationScope.PROJECT), listOf(" ", "project").map(scope))
        val message = assertThrows(RuntimeException::class.java) { scope("app") }.message!!
        assertTrue(message, message.contains(EMBRACE_INSTRUMENTATION_SCOPE) && message.contains("[PROJECT, ALL]"))
    }

    @Test
    fun `findRootCause ends at the deepest cause not yet visited`() {
        // A wrapped chain resolves to its deepest cause, and a lone exception is its own root.
        val root = IllegalStateException()
        assertSame(root, findRootCause(RuntimeException(Exception(root))))
        assertSame(root, findRootCause(root))
        // first and its cause refer to each other, and the walk stops at first.cause because that
        // cause's own cause, first, was already visited.
        val first = Exception()
        first.initCause(Exception(first))
        assertSame(first.cause, findRootCause(first))
    }
}
