/*
 * Tells whether a tool name counts as an embark MCP tool.
 */
@file:JvmName("EmbarkInvocationKt")

package ai.grazie.indexing.code.cli.command.metrics.parser

/**
 * Names starting with mcp__embark-catalog also match mcp__embark, so they are excluded.
 */
fun isEmbarkMcpTool(toolName: String): Boolean = toolName.startsWith("mcp__embark") && !toolName.startsWith("mcp__embark-catalog")
