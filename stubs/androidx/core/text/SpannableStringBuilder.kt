// Stands in for androidx.core-ktx's buildSpannedString { } and color(int) { } builders.
@file:JvmName("SpannableStringBuilderKt")
package androidx.core.text

import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.SpannedString
import android.text.style.ForegroundColorSpan

inline fun buildSpannedString(builderAction: SpannableStringBuilder.() -> Unit): SpannedString {
    val builder = SpannableStringBuilder()
    builder.builderAction()
    return SpannedString(builder)
}

inline fun SpannableStringBuilder.color(color: Int, builderAction: SpannableStringBuilder.() -> Unit): SpannableStringBuilder {
    val start = length
    builderAction()
    setSpan(ForegroundColorSpan(color), start, length, SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}
