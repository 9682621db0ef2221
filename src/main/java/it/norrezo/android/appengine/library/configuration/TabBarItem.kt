package it.norrezo.android.appengine.library.configuration

/**
 * An item of the configuration's tabBarItems. The app shows no tab bar and reads none of its
 * fields, so the item holds none.
 */
class TabBarItem
