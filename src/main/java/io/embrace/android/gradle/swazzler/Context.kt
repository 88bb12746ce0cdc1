/*
 * Declares an empty internal class with no members or state.
 */
package io.embrace.android.gradle.swazzler

internal class Context
