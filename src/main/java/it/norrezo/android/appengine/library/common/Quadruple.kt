/*
 * Generic mutable data holder for four values of independent types.
 */
package it.norrezo.android.appengine.library.common

data class Quadruple<T1, T2, T3, T4>(
    var first: T1,
    var second: T2,
    var third: T3,
    var fourth: T4
)
