package se.lornefen.darthvader

import android.content.Context
import androidx.compose.runtime.MutableState

/** Shows [cfg], stores it under [key] and lets the owner apply it. */
fun audioChainDirUpdate(ctx: Context, key: String, onApply: () -> Unit, state: MutableState<ChainCfg>, cfg: ChainCfg) {
    state.value = cfg
    ChainStore.save(ctx, key, cfg)
    onApply()
}
