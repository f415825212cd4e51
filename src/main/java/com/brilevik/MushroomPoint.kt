package com.brilevik

import java.io.Serializable

/**
 * A saved point. The id is the creation time in ms unless given; createdAt defaults to it.
 * Serializable for Bundle arguments and the legacy mushroom_points.dat file.
 */
data class MushroomPoint(
    val id: Long = System.currentTimeMillis(),
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val createdAt: Long = id
) : Serializable
