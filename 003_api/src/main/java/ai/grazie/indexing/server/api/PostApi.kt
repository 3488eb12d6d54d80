package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlin.reflect.typeOf

/**
 * A POST endpoint at [path] whose body is a [Req] and whose answer is a [Resp]; the descriptors of
 * IndexingAPI, SearchAPI and IndexJobAPI are built on it.
 */
public abstract class PostApi<Req : Any, Resp : Any>(
    override val path: String,
    override val requestType: TypeInfo<Req>,
    override val responseType: TypeInfo<Resp>,
) : TypedApi<Req, Resp> {
    /**
     * Every descriptor built on this class is a POST; subclasses supply only the path and the two
     * type infos.
     */
    override val httpMethod: HttpMethod = HttpMethod.Post
}

/** The TypeInfo of [T], generic arguments included. */
public inline fun <reified T : Any> typeInfo(): TypeInfo<T> = TypeInfo(typeOf<T>(), T::class)
