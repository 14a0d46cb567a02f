package com.dorvolix.app

/**
 * NONE marks that no screen share source is selected.
 */
private enum class ScreenShareSourceKind {
    NONE,
    LOCAL,
    REMOTE
}
