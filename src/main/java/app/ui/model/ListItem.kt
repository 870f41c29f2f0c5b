package app.ui.model

/**
 * A model shown as one row of a list. isSameApp tells whether two items stand for the same entry;
 * isSameContent whether they would also be drawn the same.
 */
interface ListItem : Model {

    val itemId: Long

    fun isSameApp(item: ListItem): Boolean

    fun isSameContent(item: ListItem): Boolean

    companion object {
        /**
         * Same class, same itemId and equal.
         */
        fun defaultSameContent(item: ListItem, other: ListItem): Boolean =
            item.javaClass == other.javaClass
                && item.itemId == other.itemId
                && item == other
    }
}
