package sgt.o8app.ui.common

/**
 * A game link waiting to be opened (an app link or a shared table link): the game, its group and
 * the link's parameters. The game menu opens it once no game screen is up, then clears it.
 */
object ShareLinkHelper {
    data class LinkData(
        var gameId: Int = 0,
        var groupId: Int = 0,
        var params: String = "",
        var isPending: Boolean = false
    )

    val data = LinkData()

    fun setLink(gameId: Int, groupId: Int, params: String?, pending: Boolean) {
        data.gameId = gameId
        data.groupId = groupId
        data.params = params ?: ""
        data.isPending = pending
    }

    fun clear() {
        setLink(0, 0, "", false)
    }
}
