/*
 * Names each kind of exploration step and pairs every constant with a snake_case key string.
 */
package ai.grazie.indexing.trajectory

enum class ExploreStage(val key: String) {

    ReadFile("read_file"),

    SearchText("search_text"),

    ListGlob("list_glob"),

    GitInspect("git_inspect"),

    WebMcp("web_mcp"),

    Embark("embark"),

    SubagentExplore("subagent_explore"),

    OtherExplore("other_explore"),
}
