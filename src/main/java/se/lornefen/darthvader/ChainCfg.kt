package se.lornefen.darthvader

/**
 * Audio processing chain settings for one direction of a connection.
 *
 * This class is the persistable, UI-facing shape; ChainStore serialises
 * it and pushes the values down to [NativeCore].
 */
data class ChainCfg(
    val enabled: Boolean = false,
    val gainDb: Float = 0f,
    val agc: Boolean = false,
    val agcTarget: Float = 8000f,
    val limCeilDb: Float = -0.8f,
    val eqOn: Boolean = false,
    val eq: FloatArray = FloatArray(7),
)
