/*
 * Draws the account form from MutableState holders that the caller owns. Every field and picker
 * writes its new value straight back into its holder, so the caller reads the edited account from
 * those same holders, and recomposition redraws the form. Each menu's visibility also lives in a
 * holder: a button click sets it to true, and dismissing the menu sets it to false.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/** Fields of the phone account editor; the transport picker is shown only for SIP. */
internal class PhoneAccountEditorContent(
    private val labelState: MutableState<String>,
    private val protoMenuState: MutableState<Boolean>,
    private val protocolState: MutableState<String>,
    private val serverState: MutableState<String>,
    private val userState: MutableState<String>,
    private val passState: MutableState<String>,
    private val showPwState: MutableState<Boolean>,
    private val transMenuState: MutableState<Boolean>,
    private val transportState: MutableState<String>,
) {
    /**
     * As an operator, invoke lets callers render the form with PhoneAccountEditorContent(...)(),
     * the same call style used here for the label and menu helpers.
     */
    @Composable
    operator fun invoke() {
        DvTextField(
            labelState.value,
            { labelState.value = it },
            Modifier.fillMaxWidth(),
            label = { PhoneAccountEditorLabel()() },
            singleLine = true,
        )
        // The Box wraps both the button and its DropdownMenu, so the menu is placed relative to
        // the button it opens from.
        Box(Modifier.fillMaxWidth()) {
            OutlinedButton(
                { protoMenuState.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                PhoneAccountEditorOutlined(protocolState)()
            }
            DropdownMenu(
                protoMenuState.value,
                { protoMenuState.value = false },
            ) {
                PhoneAccountEditorProtoMenu(protocolState, protoMenuState)()
            }
        }
        DvTextField(
            serverState.value,
            { serverState.value = it },
            Modifier.fillMaxWidth(),
            label = { PhoneAccountEditorServer()() },
            singleLine = true,
        )
        DvTextField(
            userState.value,
            { userState.value = it },
            Modifier.fillMaxWidth(),
            label = { PhoneAccountEditorUser()() },
            singleLine = true,
        )
        // The text is masked unless showPwState is true, and the trailing icon receives that same
        // holder, so masking follows whatever the icon stores there.
        DvTextField(
            passState.value,
            { passState.value = it },
            Modifier.fillMaxWidth(),
            label = { PhoneAccountEditorPass()() },
            singleLine = true,
            visualTransformation =
            (if (showPwState.value)
                VisualTransformation.None
            else
                PasswordVisualTransformation()),
            trailingIcon = { PhoneAccountEditorShowPw(showPwState)() },
        )
        // The match is exact and case-sensitive, so any other spelling hides the transport picker.
        // transportState keeps its value while the picker is hidden, so switching back to SIP
        // shows the earlier choice.
        if (protocolState.value == "SIP") {
            Box(Modifier.fillMaxWidth()) {
                OutlinedButton(
                    { transMenuState.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    PhoneAccountEditorTransport(transportState)()
                }
                DropdownMenu(
                    transMenuState.value,
                    { transMenuState.value = false },
                ) {
                    PhoneAccountEditorTransportMenu(transportState, transMenuState)()
                }
            }
        }
        // A protocol value other than SIP or IAX2 shows neither the transport picker nor this
        // note.
        if (protocolState.value == "IAX2") {
            Text(
                "IAX2 calling is wired in the next stage; the account is saved now.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

}
