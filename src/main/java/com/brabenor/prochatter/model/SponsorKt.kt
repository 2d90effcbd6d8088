/*
 * Converts sponsors to names and back, resolving names against the shared allSponsors collection,
 * which must be non-null whenever a lookup runs.
 */
@file:JvmName("SponsorKt")

package com.brabenor.prochatter.model

import com.brabenor.prochatter.util.allSponsors

fun getSponsorNamesAsList(list: Set<Sponsor>): ArrayList<String> {
	val sponsors = ArrayList<String>()
	list.forEach {
		sponsors.add(it.name)
	}
	return sponsors
}

/**
 * Null input gives an empty list, and unknown names are dropped.
 */
fun getSponsorListFromNames(stringList: ArrayList<String>?): List<Sponsor> {
	val sponsors: MutableList<Sponsor> = mutableListOf()
	if (stringList != null) {
		stringList.forEach { name ->
			allSponsors!!.forEach {
				if (name == it.name) {
					sponsors.add(it)
				}
			}
		}
	}
	return sponsors
}
