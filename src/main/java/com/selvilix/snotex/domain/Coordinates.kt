package com.selvilix.snotex.domain

/** A geographic position in decimal degrees; equal positions are equal keys. */
data class Coordinates(val latitude: Double, val longitude: Double)
