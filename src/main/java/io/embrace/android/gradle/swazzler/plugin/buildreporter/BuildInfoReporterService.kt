/*
 * A Gradle build service that counts finished operations and records failed task paths as
 * completion events arrive. On close it posts two payloads: first the static build data held in
 * its parameters, then the counts. BuildInfoReporterServiceAction fills those parameters when the
 * service is registered, computing the snapshot from the project at that point.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.services.BuildServiceSpec
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskOperationDescriptor

internal abstract class BuildInfoReporterService :
    BuildService<BuildInfoReporterService.Params>, OperationCompletionListener, BuildReporter, AutoCloseable {

    interface Params : BuildServiceParameters {
        val staticBuildData: MapProperty<String, Any>
    }

    /**
     * Stays null until setBuildDataSender is called, and close then posts nothing.
     */
    private var buildDataSender: BuildDataSender? = null
    private var taskCount = 0
    private val failedTasks = mutableListOf<String>()

    fun setBuildDataSender(sender: BuildDataSender) { buildDataSender = sender }

    fun setBuildServiceProvider(provider: Provider<BuildInfoReporterService>) = Unit

    override fun onFinish(event: FinishEvent) {
        // Every finished event is counted, successful or failed; one success plus one failure
        // gives taskCount 2.
        taskCount++
        if (event.result is FailureResult) {
            // Expects failure events to describe tasks; any other descriptor type makes this cast
            // throw.
            failedTasks.add((event.descriptor as TaskOperationDescriptor).taskPath)
        }
    }

    override fun close() {
        // Both posts go through the sender in order, static data first. Each post logs its own
        // failure, so the second still runs when the first fails.
        buildDataSender?.send(EmbraceEndpoint.STATIC_BUILD_DATA, parameters.staticBuildData.get())
        buildDataSender?.send(EmbraceEndpoint.DYNAMIC_BUILD_DATA,
            mapOf("taskCount" to taskCount, "failedTasks" to failedTasks))
    }
}

internal class BuildInfoReporterServiceAction(
    private val factory: BuildReporterFactory,
    private val project: Project,
) : Action<BuildServiceSpec<BuildInfoReporterService.Params>> {

    override fun execute(spec: BuildServiceSpec<BuildInfoReporterService.Params>) {
        // The static map is computed here, while the service spec is configured, so close reads
        // stored values instead of querying the project.
        spec.parameters.staticBuildData.set(staticBuildData(project))
    }
}
