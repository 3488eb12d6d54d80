// Stand-in for the outside library ai.grazie.model.cloud (typed HTTP API descriptors), written from this tree's callers.
package ai.grazie.model.cloud

import ai.grazie.utils.mpp.time.Duration
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass
import kotlin.reflect.KType

enum class HttpMethod { Get, Post }

/** The full type (generic arguments included) for serialization, plus its class. */
class TypeInfo<T : Any>(val type: KType, val kClass: KClass<T>)

/** One endpoint: method and path below the server URL; [timeout] overrides the client's when set. */
interface API {
    val httpMethod: HttpMethod
    val path: String
    val timeout: Duration? get() = null
}

/** An endpoint whose request body and response body are described by [TypeInfo]s. */
interface TypedApi<Req : Any, Resp : Any> : API {
    val requestType: TypeInfo<Req>
    val responseType: TypeInfo<Resp>
}

/** An endpoint without a request body. */
interface UnitTypedApi<Resp : Any> : API {
    val responseType: TypeInfo<Resp>
}

/** An endpoint described by its serializers instead of type infos. */
interface SerializerTypedApi<Req, Resp> : API {
    val requestSerializer: KSerializer<Req>
    val responseSerializer: KSerializer<Resp>
}

/** Whose credentials a client sends: a user's token or a service token. */
enum class AuthType { User, Service }

enum class AuthVersion { None, V5 }
