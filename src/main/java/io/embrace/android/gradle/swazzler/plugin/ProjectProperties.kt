package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import org.gradle.api.Project

internal const val EMBRACE_LOG_LEVEL: String = "embrace.logLevel"
internal const val EMBRACE_USE_ASM_TRANSFORM_API: String = "embrace.useAsmTransformApi"
internal const val EMBRACE_INSTRUMENTATION_SCOPE: String = "embrace.instrumentationScope"
internal const val EMBRACE_DISABLE_COLLECT_BUILD_DATA: String = "embrace.disableCollectBuildData"
internal const val ANDROID_BUILD_CACHE = "android.enableBuildCache"
internal const val GRADLE_CONFIGURATION_CACHE = "org.gradle.unsafe.configuration-cache"
internal const val GRADLE_JVM_ARGS = "org.gradle.jvmargs"
internal const val EMBRACE_TEST_CHECKPOINTS: String = "embrace.testingCheckpoints"
internal const val EMBRACE_BASE_URL: String = "embrace.baseUrl"

internal fun Project.getLogLevel(): String? = properties[EMBRACE_LOG_LEVEL] as String?

internal fun Project.getUseAsmTransformApi(): Boolean {
    // Only a case-insensitive "false" disables the ASM transform API; absent, blank or any other
    // text keeps it enabled.
    val asmTransformProperty = properties[EMBRACE_USE_ASM_TRANSFORM_API] as String?
    return if (!asmTransformProperty.isNullOrBlank() && asmTransformProperty.equals("false", ignoreCase = true)) {
        // Gradle parses gradle.properties file values as String, so the value is compared as text.
        false
    } else {
        true
    }
}

internal fun Project.getInstrumentationScope(): InstrumentationScope? {
    val instrumentationScopeProperty = properties[EMBRACE_INSTRUMENTATION_SCOPE] as String?
    return if (instrumentationScopeProperty.isNullOrBlank()) {
        null
    } else {
        // Will throw custom exception, if fails to find the instrumentation scope in the enum.
        try {
            // Matching ignores case, so "project" resolves to PROJECT; blank values already
            // returned null above.
            InstrumentationScope.valueOf(instrumentationScopeProperty.uppercase())
        } catch (ex: IllegalArgumentException) {
            throw RuntimeException(
                "Please check that $EMBRACE_INSTRUMENTATION_SCOPE property in " +
                    "gradle.properties file is one of the allowed values from " +
                    InstrumentationScope.values().contentToString(),
                ex
            )
        }
    }
}

/**
 * Checks if the test checkpoint setting is enabled in the Gradle project properties.
 *
 * @return `true` if the test checkpoint setting is enabled, `false` otherwise
 */
internal fun Project.isTestCheckpointsEnabled(): Boolean {
    // Exact, case-sensitive match, so "TRUE" or " true" leaves checkpoints disabled.
    return properties[EMBRACE_TEST_CHECKPOINTS] == "true"
}

/***
 * Setting to gather data on the running build and machine.
 *
 * Collection stays disabled unless the following is added to your project properties:
 * ```
 * embrace.disableCollectBuildData=false
 * ```
 *
 * @return `true` if the data collection setting is disabled, `false` otherwise
 */
internal fun Project.isCollectBuildDataDisabled(): Boolean {
    // Opt-in: anything but exactly "false", including an absent property, keeps collection
    // disabled.
    return properties[EMBRACE_DISABLE_COLLECT_BUILD_DATA] != "false"
}

/**
 * Checks if the build cache is enabled for the project.
 *
 * @return `true` if the build cache is enabled, `false` otherwise
 */
internal fun Project.isBuildCacheEnabled(): Boolean {
    return gradle.startParameter.isBuildCacheEnabled
}

internal fun Project.isAgpBuildCacheEnabled(): Boolean {
    // Opt-out: counts as enabled unless the property is exactly "false"; absence counts as
    // enabled.
    return properties[ANDROID_BUILD_CACHE] != "false"
}

/**
 * Checks if configuration cache is currently enabled for this project.
 */
@Suppress("UnstableApiUsage")
internal fun Project.isConfigurationCacheEnabled(): Boolean {
    // Exact match on "true"; an absent or any other value reports disabled.
    return properties[GRADLE_CONFIGURATION_CACHE] == "true"
}

internal fun Project.isParallelExecutionEnabled(): Boolean {
    return gradle.startParameter.isParallelProjectExecutionEnabled
}

/**
 * An absent property yields an empty string, never null.
 */
internal fun Project.getJvmArgs(): String = (properties[GRADLE_JVM_ARGS] as String?).orEmpty()

/**
 * Returns the base URL override set with the `embrace.baseUrl` project property.
 *
 * @return The configured base URL, or null if it has not been set.
 */
internal fun Project.getBaseUrl(): String? {
    // Returned as raw text, with no trimming or validation.
    return properties[EMBRACE_BASE_URL] as String?
}
