/*
 * Interpolator whose output rises toward 1 in bounces: the gap below 1 is an absolute cosine wave
 * scaled by a shrinking envelope.
 */
package it.norrezo.android.appengine.library.common

import android.view.animation.Interpolator
import kotlin.math.abs
import kotlin.math.cos

class BetterBounceInterpolator : Interpolator {

    val bounces: Int
    val energy: Double


    constructor(bounces: Int, energy: Double) {
        this.bounces = bounces;
        this.energy = energy;
    }

    // Envelope that falls from 1 at x = 0 to 0 at x = 1, shaped by energy
    private fun getCurveAdjustment(x: Float): Double {
        return -((1 - x) * 2 * x * this.energy + x * x) + 1
    }

    override fun getInterpolation(x: Float): Float {
        // At x = 0 the cosine term and the envelope are both 1, so the output starts at 0; at x =
        // 1 the output reaches 1.
        return (1.0 + (-abs(cos(10 * x * bounces / Math.PI)) * getCurveAdjustment(x))).toFloat()
    }
}
