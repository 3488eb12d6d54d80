/*
 * Defines a typed POST endpoint for reporting command-line errors, pairing serializable request
 * and response shapes with the path and HTTP method.
 */
package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object TelemetryAPI {

    object ReportCliError : TypedApi<ReportCliError.Request, ReportCliError.Response> {
        /**
         * typeOf keeps the full type, including generic arguments, that the class reference alone
         * would lose.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/telemetry/cli-errors"

        /**
         * Fields with defaults may be absent from incoming JSON: command decodes to null,
         * causeTypes to empty, handled to false.
         */
        @Serializable
        data class Request(
            val exceptionType: String,
            val frames: List<Frame>,
            val cliVersion: String,
            val os: String,
            val arch: String,
            val command: String? = null,
            val causeTypes: List<String> = emptyList(),
            val handled: Boolean = false,
        )

        /**
         * A frame can be sent without a line number.
         */
        @Serializable
        data class Frame(
            val module: String,
            val function: String,
            val line: Int? = null,
        )

        @Serializable
        data class Response(val accepted: Boolean)
    }
}
