/*
 * Holds one shared, mutable event id in a process-wide object.
 */
package sgt.o8app.ui.common

object OpInfoHolder {
    val opInfo = OpInfoValue("")
    data class OpInfoValue(var event_id: String)
}
