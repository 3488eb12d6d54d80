package ai.grazie.indexing.server.api.search

/**
 * The parameters every search request carries: the query text, how many hits at most, the lowest
 * score a hit may have, and an optional filter on the hits' paths.
 */
interface CommonSearchParams {
    val text: String
    val maxResults: Int
    val minScore: Double
    /**
     * A null pathFilter leaves the hits' paths unfiltered.
     */
    val pathFilter: String?
}
