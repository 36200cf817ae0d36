/*
 * Maps a native landscape id to its cover name; an id with no dot is returned whole.
 */
package app.ui.landscape.cover

/**
 * Bundled covers of the native landscapes are named by the last part of the id
 * ("com.yowindow.village" -> "village").
 */
object NativeLandscapeCovers {
    fun getCoverId(landscapeId: String): String = landscapeId.substringAfterLast('.')
}
