package it.norrezo.android.appengine.library.configuration

/**
 * One entry of the drawer menu. title holds the name per language; controller is the fragment of
 * a CUSTOM_SECTION or WEBVIEW, or the package of the app a LINK opens; alternativeUrl is the LINK's
 * page when that app is missing.
 */
data class Section(
    val id: String,
    val title: Map<String, String>?,
    val sectionType: SectionType,
    val controller: String?,
    val url: String?,
    val alternativeUrl: String?,
    val image: String?,
    val color: String?
)
