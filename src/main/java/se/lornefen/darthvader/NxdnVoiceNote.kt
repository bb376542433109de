package se.lornefen.darthvader

import android.content.Context

import androidx.compose.runtime.MutableState

// Records an NXDN voice transmission in the last-heard store.
internal suspend fun noteNxdnVoice(ctx: Context, label: String, talkerState: MutableState<Int>) {
    // talkerState is read once, so later changes to it are not recorded.
    LastHeardStore.noteVoice(ctx, "NXDN", label, talkerState.value)
}
