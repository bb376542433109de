package se.lornefen.darthvader

/**
 * The DMR link to send on: the configured label if that link is connected, else the first
 * connected link, else "". Every line of dmrConnectedList (`label\tstatus\tlistening`) is a
 * connected link.
 */
fun resolveDmrSendPeer(configured: String): String {
    val connected = NativeCore.dmrConnectedList().split('\n')
        .filter { it.isNotBlank() }.map { it.substringBefore('\t') }
    return if (configured.isNotBlank() && configured in connected) configured
    else connected.firstOrNull().orEmpty()
}
