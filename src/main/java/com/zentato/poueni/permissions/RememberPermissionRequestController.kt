/*
 * Builds a PermissionRequestController inside Compose and wires its callbacks to activity-result
 * launchers and the app settings screen. Permission state comes from the view model's flow. Every
 * launcher result and every ON_RESUME calls viewModel.refresh(), so the view model re-reads grants
 * and the new state flows back here. The controller is rebuilt whenever that state changes, and
 * its lambdas read the snapshot they were created with.
 */
package com.zentato.poueni.permissions

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun rememberPermissionRequestController(
    viewModel: PermissionsViewModel,
): PermissionRequestController {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current

    // The result map is ignored; refresh() re-reads grants instead, so grants and denials both
    // take the same path back into state.
    val multiLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        viewModel.refresh()
    }

    // Background location has its own single-permission launcher, because requestRemaining filters
    // it out of the batch request.
    val singleBackgroundLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ ->
        viewModel.refresh()
    }

    // Re-read permission state on every ON_RESUME so the UI updates when the
    // user comes back from the system Settings screen.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        // The observer is added once per owner and removed when the screen leaves composition.
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    // Keying on state makes requestRemaining compute missingRequired from the current snapshot
    // rather than a stale one.
    return remember(state) {
        PermissionRequestController(
            state = state,
            requestRemaining = {
                val needed = state.missingRequired
                    .filter { it != AppPermissions.BackgroundLocation }
                    .map { it.manifestName }
                if (needed.isNotEmpty()) {
                    // Nothing is launched when every required permission other than background
                    // location is already granted.
                    multiLauncher.launch(needed.toTypedArray())
                }
            },
            requestBackgroundLocation = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Below API 29 this callback does nothing, which matches BackgroundLocation's
                    // minSdk of Q.
                    singleBackgroundLauncher.launch(
                        AppPermissions.BackgroundLocation.manifestName,
                    )
                }
            },
            openAppSettings = {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            },
        )
    }
}
