/*
 * Holds one point's row; photo and video paths may be null.
 */
package com.brilevik

data class PointData(
    val pointId: String,
    val name: String,
    val comment: String,
    val photoPath: String?,
    val videoPath: String? = null
)
