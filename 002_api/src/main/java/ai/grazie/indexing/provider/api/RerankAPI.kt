/*
 * Describes three typed POST endpoints for reranking, each a TypedApi object binding a path to
 * RankingRequest and RankingResponse types. The objects differ only in path, so the same request
 * can go to the /indexing/rerank/qwen route or to either of the two shorter routes.
 */
package ai.grazie.indexing.provider.api

import ai.grazie.code.indexing.model.rerank.RankingRequest
import ai.grazie.code.indexing.model.rerank.RankingResponse
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlin.reflect.typeOf

@Suppress("ClassName")
object RerankAPI {
    object Rerank : TypedApi<RankingRequest, RankingResponse> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/rerank/qwen"

        /**
         * These type descriptors are identical across the three objects, so changing the request
         * or response type means updating all of them together.
         */
        override val requestType: TypeInfo<RankingRequest> = TypeInfo(typeOf<RankingRequest>(), RankingRequest::class)
        override val responseType: TypeInfo<RankingResponse> = TypeInfo(typeOf<RankingResponse>(), RankingResponse::class)
    }

    object Backend : TypedApi<RankingRequest, RankingResponse> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/rerank"

        override val requestType: TypeInfo<RankingRequest> = TypeInfo(typeOf<RankingRequest>(), RankingRequest::class)
        override val responseType: TypeInfo<RankingResponse> = TypeInfo(typeOf<RankingResponse>(), RankingResponse::class)
    }

    /**
     * Differs from Backend only by the /api prefix on its path.
     */
    object BackendJcp : TypedApi<RankingRequest, RankingResponse> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/api/rerank"

        override val requestType: TypeInfo<RankingRequest> = TypeInfo(typeOf<RankingRequest>(), RankingRequest::class)
        override val responseType: TypeInfo<RankingResponse> = TypeInfo(typeOf<RankingResponse>(), RankingResponse::class)
    }
}
