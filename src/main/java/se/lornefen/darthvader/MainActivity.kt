/*
 * Starts the app's single Compose tree and, on a fresh launch, asks for the permissions not yet
 * granted.
 */
package se.lornefen.darthvader

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    /**
     * Registered as a property so it exists before the activity starts; the result callback is
     * empty, so denials are not handled here.
     */
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The microphone for transmit, the position for APRS beacons, and (Android 13+) message notifications
        val wanted = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
            if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Skipped when savedInstanceState is set, so a rotation does not ask again.
        if (savedInstanceState == null && missing.isNotEmpty()) askPermissions.launch(missing.toTypedArray())
        setContent { DvApp() }
    }
}
