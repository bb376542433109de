/*
 * Wraps Material 3's OutlinedTextField for the editors. It forwards only a value, change callback,
 * modifier, label, trailing icon, visual transformation, keyboard options and single-line flag;
 * other parameters keep their library defaults.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation

/** The editors' text field: an OutlinedTextField with the few parameters the forms pass. */
@Composable
fun DvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    // All arguments pass straight through, so the field shows only what value holds. Typing
    // changes nothing until the caller's onValueChange writes it back.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
    )
}
