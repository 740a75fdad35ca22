/*
 * Two-valued switch between ONLINE and OFFLINE operation, carrying no data.
 */
package com.seldabex.portal.data

enum class AppMode {
    ONLINE,
    OFFLINE
}
