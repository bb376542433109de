package se.lornefen.darthvader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Spoken and visual text fall back separately, so either one can be blank on its own.
 */
@Composable
fun RxBanner(spoken: String, visual: String, modifier: Modifier = Modifier) {
    val receiving = stringResource(R.string.receiving)
    val rxLabel = "🔴 ${stringResource(R.string.rx)}"
    // Receive tile. An assertive live region announces the spoken text (or the
    // "receiving" fallback) while the card shows the visual text.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Assertive
                contentDescription = if (spoken.isNotBlank()) spoken else receiving
            },
        colors = CardDefaults.cardColors(containerColor = Color(0xFF2E7D32)),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(rxLabel, color = Color.White, style = MaterialTheme.typography.labelLarge)
            // Whitespace-only counts as blank, the same rule the announcement uses.
            Text(
                if (visual.isBlank()) receiving else visual,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
