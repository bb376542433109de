/*
 * Wraps DvTextField as a port field that keeps only digits.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/** Port number field: only digits are kept, typed or pasted. */
@Composable
fun PortField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Filters every change, so pasting "53 00" yields "5300"; the number keyboard is only a hint.
    DvTextField(
        value, { onValueChange(it.filter(Char::isDigit)) }, modifier,
        label = { Text("Port") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}
