package ru.weldalix.chat.chatsdk.util.ext

import android.os.Build
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.widget.TextView

/** Sets the movement method, except a LinkMovementMethod on selectable text below api 23. */
fun TextView.trySetMovementMethod(movementMethod: MovementMethod) {
    // LinkMovementMethod on selectable text is skipped below API 23, leaving the current movement
    // method in place.
    when {
        movementMethod is LinkMovementMethod &&
                isTextSelectable &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ->
            return
        else ->
            setMovementMethod(movementMethod)
    }
}
