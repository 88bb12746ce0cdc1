/*
 * Enumerates relative endpoint paths, each under a "/v2/" prefix and exposed through url.
 */
package io.embrace.android.gradle.swazzler.network

enum class EmbraceEndpoint(val url: String) {
    STATIC_BUILD_DATA("/v2/debug/android/build_start"),
    DYNAMIC_BUILD_DATA("/v2/debug/android/build_end"),
    SOURCE_MAP("/v2/store/sourcemap"),
    NDK("/v2/store/ndk"),
    PROGUARD("/v2/store/proguard")
}
