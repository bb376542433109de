/*
 * Each class is a no-argument composable that draws one label, button text or menu of the phone
 * account editor, and PhoneAccountEditorContent builds it and calls it with (). The classes that
 * take MutableState read it during composition, so their text redraws when it changes. They write
 * it only from click handlers. Each menu stores the picked value and sets its own menu flag to
 * false, which is the same flag the surrounding DropdownMenu uses to stay open.
 */
package se.lornefen.darthvader

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Pieces of PhoneAccountEditorContent: field labels, the protocol and transport buttons and their menus.

internal class PhoneAccountEditorLabel : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text("Label")
}

/**
 * Reads protocol.value in composition, so the button text changes on each menu pick.
 */
internal class PhoneAccountEditorOutlined(private val protocol: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text("Protocol: ${protocol.value}")
}

/** Picking a protocol stores it and closes the menu. */
internal class PhoneAccountEditorProtoMenu(
    private val protocol: MutableState<String>,
    private val menu: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // These exact strings are what PhoneAccountEditorContent compares with "SIP" and "IAX2".
        for (p in listOf("SIP", "IAX2")) {
            // Stores the choice first, then closes the menu in the same click.
            DropdownMenuItem(text = { Text(p) }, onClick = { protocol.value = p; menu.value = false })
        }
    }
}

/**
 * The "host[:port]" form is only a hint; nothing here checks the server text.
 */
internal class PhoneAccountEditorServer : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text("Server (host[:port])")
}

internal class PhoneAccountEditorUser : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text("User")
}

internal class PhoneAccountEditorPass : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text("Password")
}

internal class PhoneAccountEditorShowPw(private val showPw: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Flips the same flag PhoneAccountEditorContent reads to choose masking, so the button
        // text and the mask always agree.
        TextButton(onClick = { showPw.value = !showPw.value }) {
            Text(if (showPw.value) "Hide" else "Show")
        }
    }
}

internal class PhoneAccountEditorTransport(private val transport: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text("Transport: ${transport.value}")
}

/** Transports as SipStore reads them (lowercase). */
internal class PhoneAccountEditorTransportMenu(
    private val transport: MutableState<String>,
    private val menu: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Stored exactly as listed, so transportState holds only one of these three values after a
        // pick.
        for (t in listOf("udp", "tcp", "tls")) {
            DropdownMenuItem(text = { Text(t) }, onClick = { transport.value = t; menu.value = false })
        }
    }
}
