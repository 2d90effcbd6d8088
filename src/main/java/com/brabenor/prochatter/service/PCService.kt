package com.brabenor.prochatter.service

/**
 * Must stay distinct from InstagramService's 134, because job IDs identify which service class
 * receives work.
 */
private const val PC_SERVICE_JOB_ID = 133
