/*
 * Picks a build reporter for a project: a no-op one when build data collection is off, a shared
 * build service when the running Gradle supports it, or a fallback reporter otherwise. The service
 * path registers the service at most once per build, subscribes it to task completions, then hands
 * it the sender and its own provider.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.build.event.BuildEventsListenerRegistry

internal class BuildReporterFactory(
    private val buildEventsListenerRegistry: BuildEventsListenerRegistry? = null,
    val context: Context,
    private val buildDataSender: BuildDataSender,
) {

    fun buildReporter(project: Project): BuildReporter {
        // This is true unless embrace.disableCollectBuildData equals "false", so collection stays
        // off by default.
        return if (project.isCollectBuildDataDisabled()) {
            NoopBuildReporter()
        } else {
            if (GradleCompatibilityHelper.isBuildServiceSupported(project)) {
                val gradle = project.gradle
                val serviceProvider: Provider<BuildInfoReporterService> = gradle.sharedServices.registerIfAbsent(
                    BuildInfoReporterService::class.java.name,
                    BuildInfoReporterService::class.java,
                    BuildInfoReporterServiceAction(this, project)
                )
                GradleCompatibilityHelper.forUseAtConfigurationTime(serviceProvider, project)
                // The registry is optional; when it is null, the service is still created and
                // returned but gets no task-completion events.
                buildEventsListenerRegistry?.onTaskCompletion(serviceProvider)
                serviceProvider.get().apply {
                    setBuildDataSender(buildDataSender)
                    setBuildServiceProvider(serviceProvider)
                }
            } else {
                BuildReporterForOldGradle(project, context, buildDataSender)
            }
        }
    }
}
