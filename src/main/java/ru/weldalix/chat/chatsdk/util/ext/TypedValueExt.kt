/*
 * Resolves a theme attribute into this TypedValue and loads the drawable it points to, throwing
 * when the theme does not define the attribute.
 */
package ru.weldalix.chat.chatsdk.util.ext

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.core.content.ContextCompat

fun TypedValue.getDrawableFromAttrsOrError(
    context: Context,
    attributeId: Int,
    theme: Resources.Theme? = null,
): Drawable? {
    // The given theme overrides the context's theme, and resolveRefs true follows references so
    // that resourceId is the final resource.
    if (!(theme ?: context.theme).resolveAttribute(attributeId, this, true)) {
        throw UnsupportedOperationException("Attribute $attributeId was not set")
    }

    return ContextCompat.getDrawable(context, this.resourceId)
}
