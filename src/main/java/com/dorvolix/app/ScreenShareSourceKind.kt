/*
 * Tells whether a screen share has no source, a local one or a remote one.
 */
package com.dorvolix.app

internal enum class ScreenShareSourceKind {
    NONE,
    LOCAL,
    REMOTE
}
