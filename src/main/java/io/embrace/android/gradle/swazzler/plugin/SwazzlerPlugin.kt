/*
 * On apply, looks up Gradle's build events listener registry when build services are supported. It
 * then hands the registry, a new Context and a BuildDataSender for the project to
 * BuildReporterFactory, which sets up build reporting.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterFactory
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.build.event.BuildEventsListenerRegistry

class SwazzlerPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // Below Gradle 6.1 the registry stays null; otherwise it is fetched from the internal
        // service registry through ProjectInternal.
        val registry = if (!GradleCompatibilityHelper.isBuildServiceSupported(project)) null else
            (project as ProjectInternal).services.get(BuildEventsListenerRegistry::class.java)
        BuildReporterFactory(registry, Context(), BuildDataSender(project)).buildReporter(project)
    }
}
