/*
 * Picture metadata record whose defaults (empty strings, -1 for size, status and pid, and the
 * epoch timestamp) let it be built with no arguments.
 */
package com.brabenor.prochatter.model

import java.util.Date

data class Picture(
        val filename: String = "",
        val uri: String = "",
        val filemime: String = "",
        val filesize: Long = -1L,
        val status: Int = -1,
        val timestamp: Date = Date(0L),
        val origname: String = "",
        val pid: Long = -1
)
