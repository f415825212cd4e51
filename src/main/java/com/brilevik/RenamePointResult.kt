/*
 * Outcome of renaming a point: either the updated point or an error message.
 */
package com.brilevik

sealed class RenamePointResult {
    data class Success(val point: MushroomPoint) : RenamePointResult()
    data class Error(val message: String) : RenamePointResult()
}
