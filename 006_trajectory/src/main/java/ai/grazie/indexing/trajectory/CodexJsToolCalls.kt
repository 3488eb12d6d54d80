package ai.grazie.indexing.trajectory

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Extracts nested tool calls from Codex JavaScript without executing or evaluating the
 * script. The scanner is intentionally shallow: it understands enough JS lexical syntax to
 * find `tools.<name>(...)` calls outside strings/comments.
 */
internal object CodexJsToolCalls {

  internal data class JsToolCall(
    /** Tool name from `tools.<name>(...)`. */
    val name: String,
    /** JSON object form, or a recovered `{ command }` / `{ cmd }` shape. */
    val args: JsonObject?,
    /** Free-form source argument, or the string assigned to a local variable before the call. */
    val rawInput: String? = null,
  )

  private val lenientJson = Json { isLenient = true; ignoreUnknownKeys = true }

  /** Keys, in order, used to locate the literal string of a shell command in a Codex arg object. */
  private val COMMAND_KEYS = listOf("command", "cmd")

  fun parse(script: String): List<JsToolCall> {
    val out = mutableListOf<JsToolCall>()
    var i = 0
    val n = script.length

    while (i < n) {
      val c = script[i]
      when {
        c == '"' || c == '\'' || c == '`' -> i = skipString(script, i)
        c == '/' && script.getOrNull(i + 1) == '/' -> {
          while (i < n && script[i] != '\n') i++
        }
        c == '/' && script.getOrNull(i + 1) == '*' -> {
          val end = script.indexOf("*/", i + 2)
          i = if (end == -1) n else end + 2
        }
        c == 't' && script.startsWith("tools.", i) && !isMemberAccess(script, i) -> {
          val nameStart = i + "tools.".length
          var j = nameStart
          while (j < n && isIdentChar(script[j])) j++
          val name = script.substring(nameStart, j)
          var k = j
          while (k < n && script[k].isWhitespace()) k++
          if (name.isEmpty() || k >= n || script[k] != '(') {
            i = j
            continue
          }
          val argEnd = skipBalancedParens(script, k)
          // A script cut off inside the call has no closing `)`: its argument runs to the end.
          val argText = script.substring(k + 1, (argEnd - 1).coerceAtLeast(k + 1))
          val args = parseArgsObject(argText)
          out.add(JsToolCall(name, args, rawInput = if (args == null)
            parseFreeFormArgument(script, argText, i) else null))
          i = argEnd
        }
        else -> i++
      }
    }

    return out
  }

  private fun isMemberAccess(script: String, at: Int): Boolean {
    val prev = script.getOrNull(at - 1) ?: return false
    return isIdentChar(prev) || prev == '.'
  }

  private fun isIdentChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '$'

  private fun skipString(script: String, at: Int): Int {
    val quote = script[at]
    var i = at + 1
    while (i < script.length) {
      val c = script[i]
      if (c == '\\') {
        i += 2
        continue
      }
      if (c == quote) return i + 1
      i++
    }
    return script.length
  }

  private fun skipBalancedParens(script: String, at: Int): Int {
    var depth = 0
    var i = at
    while (i < script.length) {
      when (script[i]) {
        '"', '\'', '`' -> {
          i = skipString(script, i)
          continue
        }
        '(' -> depth++
        ')' -> {
          depth--
          if (depth == 0) return i + 1
        }
      }
      i++
    }
    return script.length
  }

  private fun parseArgsObject(argText: String): JsonObject? {
    val trimmed = argText.trim()
    if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
      val parsed = asJsonObject(trimmed)
                   ?: asJsonObject(stripTrailingCommas(trimmed))
      if (parsed != null) return parsed.withRecoveredCommand(trimmed)
    }
    // Arguments that are not (lenient) JSON, e.g. template literals with newlines or ${...}
    // interpolations: recover the `command` / `cmd` literal.
    return recoverCommandLiteral(trimmed)
  }

  private fun asJsonObject(text: String): JsonObject? =
    runCatching { lenientJson.parseToJsonElement(text) as? JsonObject }.getOrNull()

  /**
   * If this object has `command`/`cmd` as a NON-string value (e.g. a parseable template literal
   * that unwrapped to an object), try to recover a string literal from [argText].
   */
  private fun JsonObject.withRecoveredCommand(argText: String): JsonObject {
    val key = COMMAND_KEYS.firstOrNull { containsKey(it) } ?: return this
    val v = get(key)
    if (v is JsonPrimitive && v.isString) return this
    val recovered = recoverCommandLiteral(argText) ?: return this
    return JsonObject(toMutableMap().also { it.putAll(recovered) })
  }

  /** Removes commas directly followed (after whitespace) by `}` or `]`, outside string literals. */
  private fun stripTrailingCommas(text: String): String = buildString(text.length) {
    var i = 0
    while (i < text.length) {
      val c = text[i]
      if (c == '"' || c == '\'' || c == '`') {
        val end = skipString(text, i)
        append(text, i, end)
        i = end
        continue
      }
      if (c == ',') {
        var j = i + 1
        while (j < text.length && text[j].isWhitespace()) j++
        if (j < text.length && (text[j] == '}' || text[j] == ']')) {
          append(text, i + 1, j)
          i = j
          continue
        }
      }
      append(c)
      i++
    }
  }

  /**
   * Extracts a top-level `cmd`/`command` + `:` + `"…"` / `'…'` / `` `…` `` literal from a
   * JS object-literal-ish call argument, preserving the original command text on the resulting
   * synthetic `{ "command": "..." }` (or `{ "cmd": "..." }`) object. Returns null if no such
   * pattern is found.
   */
  private fun recoverCommandLiteral(argText: String): JsonObject? {
    var i = 0
    var depth = 0
    while (i < argText.length) {
      val c = argText[i]
      when {
        c == '"' || c == '\'' || c == '`' -> {
          val end = skipString(argText, i)
          val key = argText.substring(i, end).trim(c)
          if (depth <= 1 && key in COMMAND_KEYS) {
            readStringValue(argText, end)?.let { return commandObject(key, it) }
          }
          i = end
          continue
        }
        isIdentChar(c) -> {
          var j = i
          while (j < argText.length && isIdentChar(argText[j])) j++
          val key = argText.substring(i, j)
          if (depth <= 1 && key in COMMAND_KEYS) {
            readStringValue(argText, j)?.let { return commandObject(key, it) }
          }
          i = j
          continue
        }
        c == '{' || c == '[' -> depth++
        c == '}' || c == ']' -> depth--
      }
      i++
    }
    return null
  }

  /**
   * After an object key, accept only a colon followed by a terminated JavaScript string value.
   */
  private fun readStringValue(text: String, from: Int): String? {
    var i = from
    while (i < text.length && text[i].isWhitespace()) i++
    if (i >= text.length || text[i] != ':') return null
    i++
    while (i < text.length && text[i].isWhitespace()) i++
    if (i >= text.length || text[i] !in charArrayOf('"', '\'', '`')) return null
    val end = skipString(text, i)
    if (end <= i + 1 || text[end - 1] != text[i]) return null
    return decodeStringLiteral(text.substring(i, end))
  }

  private fun commandObject(key: String, command: String): JsonObject =
    JsonObject(mapOf(key to JsonPrimitive(command)))

  /**
   * Decodes the complete source argument of the common JavaScript free-form Codex tool pattern:
   *
   * ```js
   * const patch = `*** Begin Patch ... *** End Patch`;  // or "*** Begin Patch ..."
   * await tools.apply_patch(patch);
   * ```
   *
   * The argument itself is never executed. `const`/`let`/`var` bindings to a string literal are
   * resolved only when they occur lexically before the call, the nearest one first; control flow,
   * concatenation, computed values, and all other expressions are intentionally ignored.
   */
  private fun parseFreeFormArgument(script: String, argText: String, callAt: Int): String? {
    val trimmed = argText.trim()
    decodeStringLiteral(trimmed)?.let { return it }
    if (!IDENTIFIER.matches(trimmed)) return null

    val prefix = script.substring(0, callAt)
    val binding = Regex("""\b(?:const|let|var)\s+${Regex.escape(trimmed)}\s*=\s*""")
    for (match in binding.findAll(prefix).toList().asReversed()) {
      val valueStart = match.range.last + 1
      val quote = script.getOrNull(valueStart)
      if (quote == null || (quote != '"' && quote != '\'' && quote != '`')) continue
      val valueEnd = skipString(script, valueStart)
      val inspected = script.substring(valueStart, valueEnd)
      if (valueEnd <= valueStart || script.getOrNull(valueEnd - 1) != quote) continue
      decodeStringLiteral(inspected)?.let { return it }
    }
    return null
  }

  private val IDENTIFIER = Regex("[A-Za-z_$][A-Za-z0-9_$]*")

  /** Decodes one complete JavaScript double-, single-quoted, or template literal; `${...}` stays as text. */
  private fun decodeStringLiteral(literal: String): String? {
    if (literal.length < 2) return null
    val quote = literal.first()
    // The literal must end where its opening quote closes, so `"a" + "b"` is not one literal.
    if (quote !in charArrayOf('"', '\'', '`') || literal.last() != quote || skipString(literal, 0) != literal.length) return null
    return buildString(literal.length) {
      var i = 1
      val end = literal.lastIndex
      while (i < end) {
        val c = literal[i++]
        if (c != '\\') {
          append(c)
          continue
        }
        if (i >= end) return null
        when (val escaped = literal[i++]) {
          '\n' -> Unit
          '\r' -> if (literal.getOrNull(i) == '\n') i++
          'b' -> append('\b')
          'f' -> append('\u000C')
          'n' -> append('\n')
          'r' -> append('\r')
          't' -> append('\t')
          'v' -> append('\u000B')
          '0' -> append('\u0000')
          'x' -> {
            val decoded = decodeHex(literal, i, 2) ?: return null
            append(decoded.first)
            i = decoded.second
          }
          'u' -> {
            val decoded = decodeHex(literal, i, 4) ?: return null
            append(decoded.first)
            i = decoded.second
          }
          else -> append(escaped)
        }
      }
    }
  }

  private fun decodeHex(text: String, start: Int, length: Int): Pair<Char, Int>? {
    val end = start + length
    if (end > text.lastIndex) return null
    val value = text.substring(start, end).toIntOrNull(16) ?: return null
    return value.toChar() to end
  }
}
