package ai.grazie.indexing.server.api

import kotlinx.serialization.Serializable

/** The id of the tenant (customer organisation) a repository belongs to; written as a plain string. */
@Serializable
@JvmInline
public value class TenantId(public val id: String)
