/*
 * Declares the notification channel id and notification id used by the overlay window.
 */
package com.dorvolix.app

private const val OVERLAY_CHANNEL_ID = "dorvolix_overlay_window"
private const val OVERLAY_NOTIFICATION_ID = 2468
