/*
 * Holds the limits and checks shared by the caller classes. sameContext rejects empty ids. fresh
 * accepts an expiry only if it is in the future and at most 65 s ahead. safePath limits navigation
 * targets to a fixed set of relative paths.
 */
package fi.mivalix.caller

import java.net.URI

object CallerPolicy {
    const val MAX_ROWS = 500
    const val INDEX_MAX_AGE_MS = 65_000L
    const val PENDING_MAX_AGE_MS = 120_000L
    const val PERIODIC_MINUTES = 15L
    fun sameContext(eventOrg: String, eventUser: String, sessionOrg: String, sessionUser: String) =
        eventOrg.isNotEmpty() && eventUser.isNotEmpty() && eventOrg == sessionOrg && eventUser == sessionUser
    fun fresh(expiresEpochMilli: Long, nowMilli: Long) =
        expiresEpochMilli > nowMilli && expiresEpochMilli <= nowMilli + INDEX_MAX_AGE_MS

    // Only relative in-app paths from the known list are accepted.
    fun safePath(path: String) = runCatching {
        // Unparsable input gives false; queries are allowed, so "/saapuva-linkki?org=a" passes,
        // but "//host/x" and anything with a fragment fail.
        val uri = URI(path)
        uri.scheme == null && uri.host == null && !path.startsWith("//") && uri.fragment == null &&
            uri.path in listOf("/saapuva-linkki", "/tunnistettu-asiakas", "/saapuva-puhelu", "/asetukset")
    }.getOrDefault(false)
}
