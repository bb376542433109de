/*
 * Runs the three updates left to right and joins their results into a three-line summary.
 */
package se.lornefen.darthvader

import android.content.Context

fun loadDbSummary(ctx: Context): String =
    "IDs: ${RadioId.update(ctx)}\nRepeaters: ${RepeaterId.update(ctx)}\nLists: ${HostLists.update(ctx)}"
