package io.embrace.android.gradle.swazzler.util

/**
 * Follows cause links to the deepest one; a throwable with no cause returns itself.
 */
fun findRootCause(ex: Throwable, stacktrace: MutableList<Throwable> = mutableListOf()): Throwable {
    stacktrace.add(ex)

    // Stop at a cause already visited to avoid looping over cyclic cause chains.
    return ex.cause
        ?.takeIf {
            stacktrace.contains(it).not()
        }
        ?.let {
            findRootCause(it, stacktrace)
        }
        ?: ex
}
