package it.norrezo.android.appengine.library.configuration

/**
 * What selecting a drawer section does (HomeActivity.selectSection).
 */
enum class SectionType {
    CUSTOM_SECTION,
    WEBVIEW,
    LINK,
    FOLDER,
    CREDITS,
    SHARE,
    ACTION
}
