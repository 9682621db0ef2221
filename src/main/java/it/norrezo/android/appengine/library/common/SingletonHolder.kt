package it.norrezo.android.appengine.library.common

/**
 * A singleton holder which is constructed with a creation parameter of type [A]. The holder will call the
 * [creator] function with that parameter if there is no current instance and will return either the newly
 * created instance or the single, previously created instance.
 *
 * @param creator A function to call with a [A] to create the instance of [T].
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    /**
     * If necessary, create the instance of [T] using [creator] and the supplied [arg] and return that instance.
     */
    fun getInstance(arg: A): T {
        // Once the instance exists, the volatile field is read without locking.
        val i = instance

        if (i != null) {
            return i
        }

        return synchronized(this) {
            val prev = instance

            // Checked again under the lock because another thread may have created it meanwhile.
            return if (prev != null) {
                prev
            } else {
                val created = creator!!(arg)
                instance = created
                // Dropping creator frees what it captured; later args are ignored.
                creator = null
                created
            }
        }

    }
}
