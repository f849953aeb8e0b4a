/*
 * Immutable row model for one award entry, read through getters by the award list adapter.
 */
package sgt.o8app.ui.bank.sub

data class SubAward(
    private val date: String,
    private val award: String,
    private val iconUrl: String,
    private val distribute: Boolean,
){
    fun getAward() = award

    fun getDate() = date

    fun getDistribute() = distribute

    fun getIconUrl() = iconUrl
}
