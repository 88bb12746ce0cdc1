/*
 * Defines the reporter types and the static build snapshot shared by both reporting paths.
 * NoopBuildReporter does nothing. BuildReporterForOldGradle does the build service's work through
 * deprecated Gradle hooks: it takes the snapshot at construction, counts each executed task and
 * records the paths of failed ones, then posts the static map and the counts once the build
 * finishes.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.*
import org.gradle.api.Project
import wellenia.BuildConfig

internal interface BuildReporter

internal class NoopBuildReporter : BuildReporter

@Suppress("DEPRECATION")
internal class BuildReporterForOldGradle(
    project: Project,
    private val context: Context,
    buildDataSender: BuildDataSender,
) : BuildReporter {

    private var taskCount = 0
    private val failedTasks = mutableListOf<String>()

    init {
        // Taken once at construction, during project configuration, not when the build finishes.
        val staticBuildData = staticBuildData(project)
        project.gradle.taskGraph.afterTask { task ->
            taskCount++
            if (task.state.failure != null) {
                failedTasks.add(task.path)
            }
        }
        // Runs after all afterTask callbacks, so the counts are final: three tasks with :app:lint
        // failing send taskCount 3 and failedTasks [":app:lint"].
        project.gradle.buildFinished {
            buildDataSender.send(EmbraceEndpoint.STATIC_BUILD_DATA, staticBuildData)
            buildDataSender.send(EmbraceEndpoint.DYNAMIC_BUILD_DATA,
                mapOf("taskCount" to taskCount, "failedTasks" to failedTasks))
        }
    }
}

/**
 * The os and processors values come from the JVM running Gradle, not from the project.
 */
internal fun staticBuildData(project: Project): Map<String, Any> = mapOf(
    "pluginVersion" to BuildConfig.VERSION,
    "gradleVersion" to project.gradle.gradleVersion,
    "buildCacheEnabled" to project.isBuildCacheEnabled(),
    "agpBuildCacheEnabled" to project.isAgpBuildCacheEnabled(),
    "configurationCacheEnabled" to project.isConfigurationCacheEnabled(),
    "parallelExecutionEnabled" to project.isParallelExecutionEnabled(),
    "jvmArgs" to project.getJvmArgs(),
    "os" to System.getProperty("os.name"),
    "processors" to Runtime.getRuntime().availableProcessors(),
)
