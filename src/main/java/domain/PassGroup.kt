package domain

/**
 * A pass category on the home screen in section mode (a pass's category id and description).
 * Groups with equal fields are the same group.
 */
data class PassGroup(val id: String, val name: String)
