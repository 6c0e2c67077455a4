/*
 * Requests a fixed set of runtime permissions from a fragment and reports whether every one was
 * granted. The launcher is registered when the handler is built, so construct it while the
 * fragment is being created, because registering after the fragment has started fails.
 */
package ru.weldalix.chat.chatsdk.util

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

class FragmentPermissionsHandler(
        fragment: Fragment,
        private val permissionsList: Array<String>,
        private val allGrantedCallback: () -> Unit,
        private val someDeniedCallback: () -> Unit
) {

    private val permissionLauncher: ActivityResultLauncher<Array<String>> = fragment.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result.values.all { isGranted -> isGranted }
        if (granted)
            allGrantedCallback()
        else
            someDeniedCallback()
    }

    fun requirePermissions() {
        permissionLauncher.launch(permissionsList)
    }
}
