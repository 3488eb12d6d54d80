/*
 * Declares a typed HTTP endpoint, a POST to "/search", whose serializable request body is Request
 * and whose reply is Response. The Search object pairs each of those types with its Kotlin type
 * and class through TypeInfo, as TypedApi requires.
 */
package ai.grazie.indexing.server.api.search

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexAliasSerializer
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable

object Search : TypedApi<Search.Request, Search.Response> {
    /**
     * typeOf keeps the full Kotlin type, including nullability and generic arguments, next to the
     * erased class; the response line below uses the same pairing.
     */
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
    override val httpMethod: HttpMethod = HttpMethod.Post
    override val path: String = "/search"

    /**
     * Only text and repository are required. When omitted, the other fields default to index
     * ProductionIndices.CodeBlocks, the searchOnly pipeline, maxResults 10, minScore 0.0 and step
     * 0. The index field is encoded through IndexAliasSerializer rather than a default serializer.
     */
    @Serializable
    data class Request(
        override val text: String,
        val repository: String,
        val revision: String? = null,
        override val maxResults: Int = 10,
        override val minScore: Double = 0.0,
        @Serializable(with = IndexAliasSerializer::class)
        val index: IndexAlias = ProductionIndices.CodeBlocks,
        override val pathFilter: String? = null,
        val logAllowed: Boolean = false,
        val searchPipelineConfig: SearchPipelineConfig = SearchPipelineConfig.searchOnly,
        val step: Int = 0,
        val candidatesWithContent: List<SearchResultWithContent>? = null
    ) : CommonSearchParams

    /**
     * res is always present, while results and isFinished are nullable. isFinished falls back to
     * null when it is absent.
     */
    @Serializable
    data class Response(
        val res: List<SearchResultWithType>,
        val results: List<SearchResultWithContent>?,
        val indexDescriptor: IndexDescriptor,
        val revision: String,
        val timings: Map<String, Long>,
        val isFinished: Boolean? = null
    )
}
