package com.brabenor.prochatter

/**
 * Sponsor logo size in dp; at density 2.0 this is 160 px.
 */
const val LOGO_SIZE_DIP = 80f
