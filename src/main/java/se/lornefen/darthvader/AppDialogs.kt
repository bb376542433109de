/*
 * Three app-level dialogs and the shutdown routine they share: an update notice that opens the
 * release link, an exit confirmation and an About box. stopEverything is a plain function that
 * needs only a Context, so it can also be called outside composition.
 */
package se.lornefen.darthvader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

@Composable
internal fun UpdateDialog(info: UpdateInfo, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Update available") },
        text = { Text("Version ${info.latest} is available (this is ${CheckIn.version()}).\n${info.url}") },
        confirmButton = {
            TextButton({
                // runCatching swallows a failure to start a viewer, and the dialog is dismissed
                // either way; NEW_TASK lets the intent start from a context that is not an
                // activity.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                onDismiss()
            }) { Text("Open") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Dismiss") } },
    )
}

/** Confirming stops every link and guard, then finishes the activity (which ends the loops). */
@Composable
internal fun ExitDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Exit") },
        text = { Text("Stop all links and exit?") },
        confirmButton = {
            TextButton({
                // Links stop before finish; when ctx is not an Activity the cast gives null, so
                // the links stop but nothing is finished.
                stopEverything(ctx)
                (ctx as? Activity)?.finish()
            }) { Text("Exit") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

internal fun stopEverything(ctx: android.content.Context) {
    // The application context is what DmrService.stop and SipStore.load receive, independent of
    // the activity that showed the dialog.
    val app = ctx.applicationContext
    // Each non-blank DMR line names its link before the first tab; e.g. "Home\t…" stops "Home".
    runCatching { NativeCore.dmrConnectedList().lines().filter { it.isNotBlank() }.forEach { DmrService.stop(app, it.substringBefore('\t')) } }
    // Each stop is wrapped separately, so one failing subsystem never keeps the later ones, down
    // to the guards, from stopping.
    runCatching { NativeCore.svxStopAll() }
    runCatching { AllStarLinks.stopAll() }
    runCatching { YsfLinks.stopAll() }
    runCatching { NxdnLinks.stopAll() }
    runCatching { M17Links.stopAll() }
    runCatching { P25Links.stopAll() }
    runCatching { DStar.stop() }
    runCatching { AprsIs.stop() }
    runCatching { Dapnet.stop() }
    // SIP accounts are unregistered by the label of each saved entry.
    runCatching { SipStore.load(app).forEach { SipStore.unregister(it["label"].orEmpty()) } }
    runCatching { CallGuard.stop() }
    runCatching { WifiGuard.stop() }
}

@Composable
internal fun AboutPage(onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.app_name)) },
        text = {
            Column {
                Text("Version ${CheckIn.version()}")
                Text("Platform ${CheckIn.platform()}")
            }
        },
        confirmButton = { TextButton(onClose) { Text("Close") } },
    )
}
