/*
 * Holds compile-time constants for a version string and an environment name.
 */
package wellenia

object BuildConfig {
    const val VERSION = "5.5.0"
    const val ENV = "prod"
}
