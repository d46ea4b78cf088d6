/*
 * Turns an HTML string into styled, scrollable text in which the only clickable links are ones
 * whose https address passes validation. createView wraps a TextView showing the result of parse
 * in a ScrollView. parse caps the input length, then converts it with Html.fromHtml using a fresh
 * LegacyLists for list markup. It swaps every URLSpan for an HttpsLinkSpan when validatedHttpsUrl
 * accepts its address and deletes images. HttpsLinkSpan runs the same check again when tapped,
 * before opening a browser.
 */
package com.evvelin.xcertplay.legacy

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.text.style.LeadingMarginSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import org.xml.sax.XMLReader

object EasyPlayRichText {
    private const val LINK_COLOR = 0xFF71D7C5.toInt()
    const val MAX_HTML_CHARS = 64 * 1024
    private const val MAX_URL_CHARS = 2_048

    fun createView(context: Context, html: String): View = TextView(context).apply {
        setTextColor(0xFFE4EAF0.toInt())
        setLinkTextColor(LINK_COLOR)
        textSize = 16f
        setLineSpacing(3.dp(context).toFloat(), 1.1f)
        setPadding(24.dp(context), 16.dp(context), 24.dp(context), 24.dp(context))
        // Zero turns off automatic link detection, so the only links in the text are spans set by
        // parse.
        autoLinkMask = 0
        movementMethod = LinkMovementMethod.getInstance()
        linksClickable = true
        text = parse(html)
    }.let { text -> ScrollView(context).apply { setBackgroundColor(0xFF141E2A.toInt()); isFillViewport = false; addView(text, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)) } }

    fun parse(html: String): Spanned {
        val safeHtml = if (html.length > MAX_HTML_CHARS) {
            var end = MAX_HTML_CHARS
            // Stops the cut from splitting a surrogate pair: if index 65535 holds a high
            // surrogate, only 65535 characters are kept.
            if (end > 0 && end < html.length && html[end - 1].isHighSurrogate()) end--
            html.substring(0, end)
        } else html
        val truncated = safeHtml.length != html.length
        // The getter returns null, so no picture is loaded and the ImageSpans are removed below.
        // LegacyLists keeps list state, so each call builds its own.
        val builder = SpannableStringBuilder(Html.fromHtml(safeHtml, { null }, LegacyLists()))
        builder.getSpans(0, builder.length, URLSpan::class.java).forEach { span ->
            val start = builder.getSpanStart(span)
            val end = builder.getSpanEnd(span)
            val flags = builder.getSpanFlags(span)
            builder.removeSpan(span)
            val safeUrl = validatedHttpsUrl(span.url)
            // A rejected link keeps its text and only loses its span. The original span flags are
            // kept.
            if (safeUrl != null && start >= 0 && end > start) builder.setSpan(HttpsLinkSpan(safeUrl), start, end, flags)
        }
        // Images are dropped; deleting from the end keeps the earlier offsets valid.
        builder.getSpans(0, builder.length, ImageSpan::class.java).sortedByDescending { builder.getSpanStart(it) }.forEach {
            val start = builder.getSpanStart(it)
            val end = builder.getSpanEnd(it)
            builder.removeSpan(it)
            if (start >= 0 && end > start) builder.delete(start, end)
        }
        // Trailing newlines left by block tags are trimmed before the truncation notice is added.
        while (builder.isNotEmpty() && builder.last() == '\n') builder.delete(builder.length - 1, builder.length)
        if (truncated) builder.append("\n\n内容较长，已省略后续内容。")
        return SpannedString(builder)
    }

    // Accepts only well-formed https URLs without credentials or control characters, normalized to ASCII.
    internal fun validatedHttpsUrl(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        // Whitespace, control characters and backslashes are rejected before parsing, so they
        // cannot reach URI.
        if (value.isEmpty() || value.length > MAX_URL_CHARS || value.any { it.code <= 0x20 || it.code == 0x7F || it == '\\' }) return null
        val uri = try { URI(value) } catch (e: URISyntaxException) { return null }
        val port = uri.port
        // Opaque forms such as "https:x" are rejected, and so is user info. A port of -1 means no
        // port was given.
        if (!uri.scheme.equals("https", true) || uri.isOpaque || uri.host.isNullOrBlank() || uri.rawUserInfo != null || port < -1 || port > 65_535) return null
        return "https${uri.toASCIIString().substring(uri.scheme.length)}"
    }

    private class LegacyLists : Html.TagHandler {
        private val levels = ArrayList<ListLevel>()
        private val starts = ArrayList<Int>()

        override fun handleTag(opening: Boolean, tag: String, output: Editable, reader: XMLReader) {
            when (tag.lowercase(Locale.ROOT)) {
                "ol", "ul" -> {
                    // A closing list tag with no open level pops nothing.
                    if (opening) levels += ListLevel(tag.equals("ol", true)) else if (levels.isNotEmpty()) levels.removeAt(levels.lastIndex)
                    newLine(output)
                }
                "li" -> {
                    if (opening) {
                        newLine(output)
                        // Item starts are stacked so that nested items pair with their own closing
                        // tag.
                        starts += output.length
                        val level = levels.lastOrNull()
                        // The counter is read, then incremented, so the third item of an ordered
                        // list shows "3. ". Items outside an ordered list get a bullet.
                        output.append(if (level?.ordered == true) "${level.next++}. " else "• ")
                    } else if (starts.isNotEmpty()) {
                        newLine(output)
                        // The indent is 16 per nesting level, with a minimum of 16, so an item two
                        // lists deep gets 32.
                        val spacing = LeadingMarginSpan.Standard((16 * maxOf(1, levels.size)))
                        output.setSpan(spacing, starts.removeAt(starts.lastIndex), output.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }

        /**
         * Appends a newline only when the text does not already end with one, so breaks do not
         * stack into blank lines.
         */
        private fun newLine(output: Editable) { if (output.isNotEmpty() && output.last() != '\n') output.append('\n') }

        private data class ListLevel(val ordered: Boolean, var next: Int = 1)
    }

    class HttpsLinkSpan(val url: String) : ClickableSpan() {
        override fun updateDrawState(paint: TextPaint) { paint.color = LINK_COLOR; paint.isUnderlineText = true }
        override fun onClick(widget: View) {
            // Checked again at tap time, and an address that fails does nothing.
            val safeUrl = validatedHttpsUrl(url) ?: return
            val context = widget.context
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl)).addCategory(Intent.CATEGORY_BROWSABLE)
            // A context that is not an Activity needs a new task to start an activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { context.startActivity(intent) } catch (e: ActivityNotFoundException) { Toast.makeText(context, "没有可打开链接的浏览器", Toast.LENGTH_SHORT).show() } catch (e: SecurityException) { Toast.makeText(context, "系统未允许打开此链接", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 3 at density 1.5 gives 4.5 + 0.5, which becomes 5.
     */
    private fun Int.dp(context: Context): Int = (this * context.resources.displayMetrics.density + .5f).toInt()
}
