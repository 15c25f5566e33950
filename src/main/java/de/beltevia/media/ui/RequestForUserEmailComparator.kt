/*
 * Sorts RequestForUser values alphabetically by email.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.RequestForUser

/** Sortiert Nutzer alphabetisch nach Mail. */
class RequestForUserEmailComparator<T> : Comparator<T> {
    /**
     * Casts both arguments to RequestForUser, and a null email sorts first.
     */
    override fun compare(o1: T, o2: T): Int {
        val a = o1 as RequestForUser
        val b = o2 as RequestForUser
        return compareValues(a.email, b.email)
    }
}
