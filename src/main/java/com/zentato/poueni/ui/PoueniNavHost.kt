/*
 * Builds the app's navigation graph of seven routes, starting at home, and handles CSV export. The
 * home screen's callbacks either push another route or open the system create-document picker. The
 * chosen file is handed to CsvExporter in a coroutine, and the result appears as a snackbar
 * message. Those messages are only visible if the caller passes PoueniNavHost the same
 * SnackbarHostState that it gives PoueniSnackbarHost.
 */
package com.zentato.poueni.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zentato.poueni.ui.export.CsvExporter
import com.zentato.poueni.ui.home.HomeScreen
import com.zentato.poueni.ui.home.WarWalkGuideScreen
import com.zentato.poueni.ui.map.MapScreen
import com.zentato.poueni.ui.privacy.PrivacyScreen
import com.zentato.poueni.ui.replay.ReplayScreen
import com.zentato.poueni.ui.settings.SettingsScreen
import com.zentato.poueni.ui.wizard.CalibrationScreen
import kotlinx.coroutines.launch

/**
 * Each route string is used both to register a destination and to navigate to it, so the two must
 * match exactly and stay distinct.
 */
private const val ROUTE_HOME = "home"
private const val ROUTE_SETTINGS = "settings"
private const val ROUTE_PRIVACY = "privacy"
private const val ROUTE_MAP = "map"
private const val ROUTE_REPLAY = "replay"
private const val ROUTE_CALIBRATE = "calibrate"
private const val ROUTE_GUIDE = "guide"

@Composable
fun PoueniNavHost(
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() }
) {
    // This one remembered controller is shared by every callback below, so all screens push to and
    // pop from the same back stack.
    val navController = rememberNavController()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The launcher has to be registered here during composition; the export callback below only
    // calls launch on it. Cancelling the picker delivers a null uri, and nothing happens.
    val createFile = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/csv")
    ) { uri: Uri? ->
        if (uri != null) {
            // This scope belongs to this composable, so leaving composition cancels any export
            // still running.
            scope.launch {
                // Whatever count export returns is shown, so a return of 42 reads "Exported 42
                // rows". Any thrown error shows its message instead.
                runCatching { CsvExporter.export(ctx, uri) }.fold(
                    onSuccess = { count -> snackbarHostState.showSnackbar("Exported $count rows") },
                    onFailure = { t -> snackbarHostState.showSnackbar("Export failed: ${t.message}") },
                )
            }
        }
    }

    NavHost(navController = navController, startDestination = ROUTE_HOME) {
        composable(ROUTE_HOME) {
            // onExportBuffer proposes a name stamped with epoch milliseconds, such as
            // poueni-buffer-1700000000000.csv, which the user can still change in the picker.
            HomeScreen(
                onOpenSettings = { navController.navigate(ROUTE_SETTINGS) },
                onOpenPrivacy = { navController.navigate(ROUTE_PRIVACY) },
                onExportBuffer = {
                    val stamp = System.currentTimeMillis()
                    createFile.launch("poueni-buffer-$stamp.csv")
                },
                onOpenMap = { navController.navigate(ROUTE_MAP) },
                onOpenReplay = { navController.navigate(ROUTE_REPLAY) },
                onOpenGuide = { navController.navigate(ROUTE_GUIDE) },
                onOpenCalibrate = { navController.navigate(ROUTE_CALIBRATE) },
            )
        }
        composable(ROUTE_SETTINGS) {
            SettingsScreen(onBack = { navController.popBackStack() })
        }
        composable(ROUTE_PRIVACY) {
            PrivacyScreen(onBack = { navController.popBackStack() })
        }
        composable(ROUTE_MAP) {
            MapScreen(onBack = { navController.popBackStack() })
        }
        composable(ROUTE_REPLAY) {
            ReplayScreen(onBack = { navController.popBackStack() })
        }
        composable(ROUTE_GUIDE) {
            WarWalkGuideScreen(onBack = { navController.popBackStack() })
        }
        // Replay is pushed on top of calibration, so going back from replay returns to
        // calibration, not home.
        composable(ROUTE_CALIBRATE) {
            CalibrationScreen(
                onBack = { navController.popBackStack() },
                onOpenReplay = { navController.navigate(ROUTE_REPLAY) },
            )
        }
    }
}

@Composable
fun PoueniSnackbarHost(state: SnackbarHostState) {
    SnackbarHost(hostState = state)
}
