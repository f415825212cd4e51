/*
 * Outcome of saving a point: either the saved point or an error message.
 */
package com.brilevik

sealed class SavePointResult {
    data class Success(val point: MushroomPoint) : SavePointResult()
    data class Error(val message: String) : SavePointResult()
}
