/*
 * Enumerates two overlay modes, bubble and expanded.
 */
package com.dorvolix.app

/**
 * Top-level private, so visible only inside this file.
 */
private enum class OverlayMode {
    BUBBLE,
    EXPANDED
}
