/*
 * Runs IndexBackfill.backfill as a Callable when kind is 16 and returns the rows written; other
 * kinds return null, and a target of another type fails the cast.
 */
package com.mapbox.maps

import local.IndexBackfill
import java.util.concurrent.Callable

/** A transaction body, picked by [kind]. */
class g_2(private val kind: Int, private val target: Any) : Callable<Any?> {
    override fun call(): Any? = if (kind == 16) (target as IndexBackfill).backfill() else null
}
