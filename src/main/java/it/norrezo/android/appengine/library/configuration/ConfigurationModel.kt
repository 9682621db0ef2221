/*
 * Holds the parsed configuration: APIs keyed by name, tab bar items and height, and a base URL for
 * images. equals and hashCode are overridden so that the array is compared by content, not by
 * reference.
 */
package it.norrezo.android.appengine.library.configuration

data class ConfigurationModel(
    var api: Map<String, APIItem>?,
    var tabBarItems: Array<TabBarItem>?,
    var tabBarHeight: Float?,
    var imagesBaseURL: String?
)
{
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ConfigurationModel

        if (api != other.api) return false
        // Arrays are compared by content, not by reference
        if (tabBarItems != null) {
            if (other.tabBarItems == null) return false
            if (!tabBarItems.contentEquals(other.tabBarItems)) return false
        } else if (other.tabBarItems != null) return false
        if (tabBarHeight != other.tabBarHeight) return false
        if (imagesBaseURL != other.imagesBaseURL) return false

        return true
    }

    override fun hashCode(): Int {
        var result = api?.hashCode() ?: 0
        // contentHashCode matches contentEquals, so models with equal arrays get equal hashes; a
        // null field adds 0.
        result = 31 * result + (tabBarItems?.contentHashCode() ?: 0)
        result = 31 * result + (tabBarHeight?.hashCode() ?: 0)
        result = 31 * result + (imagesBaseURL?.hashCode() ?: 0)
        return result
    }
}
