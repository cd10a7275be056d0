/*
 * Defines the fixed interest names as string constants, and all sets the order in which the chips
 * appear.
 */
package com.quamera.offlinemessenger

/** The interest categories that the categories page offers. */
object Category {
    const val Social = "Social"
    const val Music = "Music"
    const val Sports = "Sports"
    const val Tech = "Tech"
    const val Travel = "Travel"
    const val Gaming = "Gaming"

    val all = listOf(Social, Music, Sports, Tech, Travel, Gaming)
}
