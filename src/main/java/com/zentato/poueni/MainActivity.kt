/*
 * Hosts the whole Compose UI in one activity: inside the theme, a full-screen box draws the
 * navigation host and, layered above it at the bottom centre, the snackbar host.
 */
package com.zentato.poueni

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.zentato.poueni.ui.PoueniNavHost
import com.zentato.poueni.ui.PoueniSnackbarHost
import com.zentato.poueni.ui.theme.PoueniTheme

/** Launcher activity; a FragmentActivity so Settings can show a BiometricPrompt. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PoueniTheme {
                // Remembered so recompositions keep one state; the same instance goes to both
                // hosts, so a message raised by any screen shows in this overlay.
                val snackbarHostState = remember { SnackbarHostState() }
                Box(Modifier.fillMaxSize()) {
                    PoueniNavHost(snackbarHostState)
                    Box(Modifier.align(Alignment.BottomCenter)) { PoueniSnackbarHost(snackbarHostState) }
                }
            }
        }
    }
}
