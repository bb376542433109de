/*
 * Reads the stored account settings for ctx; callers must handle a null result.
 */
package se.lornefen.darthvader

import android.content.Context

fun loadAccountSettings(ctx: Context): AprsAccountSettings? = Account.getSettings(ctx)
