package com.evdalio.lcd

/**
 * What the screen should currently show.
 */
data class ViewState(
    val screen: Screen,
    val plate: String? = null,
    val headline: String? = null,
    val sub: String? = null,
)
