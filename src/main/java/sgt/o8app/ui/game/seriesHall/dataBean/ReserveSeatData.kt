/*
 * Holds a shared list of reserve seat items, starting empty.
 */
package sgt.o8app.ui.game.seriesHall.dataBean

import data.ReserveSeatInfo

object ReserveSeatData {

    var seats: List<ReserveSeatInfo.ReserveSeatItem> = object : ArrayList<ReserveSeatInfo.ReserveSeatItem>() {    }
}
