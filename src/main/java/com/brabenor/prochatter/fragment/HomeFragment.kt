package com.brabenor.prochatter.fragment

/**
 * Picture limit of 4. As a const, its value is copied into each use at compile time.
 */
const val MAX_PICTURES = 4
