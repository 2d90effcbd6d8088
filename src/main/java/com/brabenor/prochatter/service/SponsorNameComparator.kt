/*
 * Compares with compareValues, which orders null names first. A non-Sponsor argument throws
 * ClassCastException.
 */
package com.brabenor.prochatter.service

import com.brabenor.prochatter.model.Sponsor

// Orders sponsors by name
internal class SponsorNameComparator<T> : Comparator<T> {
  override fun compare(o1: T, o2: T) = compareValues((o1 as Sponsor).name, (o2 as Sponsor).name)
}
