/*
 * Wraps the label string in a Text and asks for the URI keyboard type. Value and callback pass
 * straight to DvTextField, so the caller holds the text.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/** Single-line host name field; the label text names which host. */
@Composable
fun HostField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    DvTextField(
        value, onValueChange, modifier,
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
    )
}
