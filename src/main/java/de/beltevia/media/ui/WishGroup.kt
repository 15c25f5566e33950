package de.beltevia.media.ui

import de.beltevia.media.api.Wish

/**
 * Eine Wunsch-Gruppe: mehrere zusammengehörige Wünsche mit einem
 * repräsentativen Eintrag, allen Einträgen, einem optionalen Abo-Eintrag
 * und der Zeit des neuesten Eintrags.
 */
data class WishGroup(
    val key: String,
    /** Repräsentativer Eintrag der Gruppe. */
    val first: Wish,
    /** Alle Einträge der Gruppe. */
    val entries: List<Wish>,
    /** Der Eintrag, den jemand abonniert hat. */
    val abo: Wish?,
    /** Zeit des neuesten Eintrags. */
    val latest: String,
)
