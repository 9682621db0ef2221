/*
 * Turns an environment name into one of three AppEnvironment values without regard to case, and
 * uses a shared default when no name is given.
 */
package it.norrezo.android.appengine.library.configuration

class EnvironmentManager(val string: String? = null) {
    enum class AppEnvironment {
        LOCAL,
        STAGE,
        PROD
    }

    companion object {
        /**
         * Mutable, so a change affects only managers created afterwards.
         */
        var appEnvironmentDefault: AppEnvironment = AppEnvironment.PROD
    }

    val currentEnvironment: AppEnvironment

    init {
        if (string != null) {
            val enumString = string.uppercase()
            // For example, "stage" resolves to STAGE, while "qa" matches nothing and throws.
            currentEnvironment = AppEnvironment.values().find { it.name == enumString }
                ?: throw IllegalArgumentException("Error: Environment \"${enumString}\" not found")
        } else {
            currentEnvironment = appEnvironmentDefault
        }
    }
}
