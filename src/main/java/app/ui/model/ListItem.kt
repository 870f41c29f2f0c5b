package app.ui.model

/**
 * A model shown as one row of a list. isSameApp tells whether two items stand for the same entry;
 * isSameContent whether they would also be drawn the same.
 */
interface ListItem : Model {

    val versionCode: Long

    fun isSameApp(item: ListItem): Boolean

    fun isSameContent(item: ListItem): Boolean

    companion object {
        /**
         * Same class, same versionCode and equal.
         */
        fun defaultSameContent(item: ListItem, other: ListItem): Boolean =
            item.javaClass == other.javaClass
                && item.versionCode == other.versionCode
                && item == other
    }
}
