/*
 * Describes four typed POST endpoints for computing embeddings, each a TypedApi object that pairs
 * an HTTP method and path with reflected request and response types. All four take the same
 * serializable Request and return Embeddings, so a caller can switch targets by choosing a
 * different object while building the same payload.
 */
package ai.grazie.indexing.provider.api

import ai.grazie.code.indexing.model.embedding.Embeddings
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

@Suppress("ClassName")
object EmbeddingsAPI {
    object Compute : TypedApi<Request, Embeddings> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/embeddings/qwen/compute"

        /**
         * Each TypeInfo holds both the full KType from typeOf, which keeps generic arguments, and
         * the KClass, so whatever reads these descriptors gets the type in both forms.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Embeddings> = TypeInfo(typeOf<Embeddings>(), Embeddings::class)
    }

    object Retrieve : TypedApi<Request, Embeddings> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/embeddings/qwen/retrieve"

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Embeddings> = TypeInfo(typeOf<Embeddings>(), Embeddings::class)
    }

    object Backend : TypedApi<Request, Embeddings> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/embeddings"

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Embeddings> = TypeInfo(typeOf<Embeddings>(), Embeddings::class)
    }

    object BackendJcp : TypedApi<Request, Embeddings> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/api/embeddings"

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Embeddings> = TypeInfo(typeOf<Embeddings>(), Embeddings::class)
    }

    /**
     * Serialized as the body for every endpoint above, and its property names become the wire
     * field names, so renaming one changes the format.
     */
    @Serializable
    data class Request(
        val input: List<String>,
        val dimensions: Int,
        val task: String,
    )
}
