/*
 * Gates features on the running Gradle version. Build services need 6.1 or newer.
 * forUseAtConfigurationTime is applied only from 6.5 up to, but not including, 7.4; on other
 * versions the provider is returned unchanged.
 */
package io.embrace.android.gradle.swazzler.util

import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.util.GradleVersion

internal object GradleCompatibilityHelper {

    fun isBuildServiceSupported(project: Project) = project.isGradleAtLeast("6.1")

    @Suppress("DEPRECATION")
    fun <T> forUseAtConfigurationTime(provider: Provider<T>, project: Project): Provider<T> =
        if (project.isGradleAtLeast("6.5") && !project.isGradleAtLeast("7.4")) provider.forUseAtConfigurationTime()
        else provider

    /**
     * Compares parsed versions rather than strings, so 6.10 counts as newer than 6.5.
     */
    private fun Project.isGradleAtLeast(version: String) =
        GradleVersion.version(gradle.gradleVersion) >= GradleVersion.version(version)
}
