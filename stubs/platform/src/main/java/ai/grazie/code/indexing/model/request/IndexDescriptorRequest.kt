// Stand-in for the outside library ai.grazie.code.indexing.model.request (requests about one index), written from this tree's callers.
package ai.grazie.code.indexing.model.request

import ai.grazie.code.indexing.model.IndexDescriptor

interface IndexDescriptorRequest {
    val descriptor: IndexDescriptor
}
