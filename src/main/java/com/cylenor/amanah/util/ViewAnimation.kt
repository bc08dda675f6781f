package com.cylenor.amanah.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Slide-and-fade of the order form's option rows, and the turn of the button that opens them. */
object ViewAnimation {
    fun initShowOut(v: View) {
        v.visibility = View.GONE
        v.translationY = v.height.toFloat()
        v.alpha = 0f
    }

    fun showIn(v: View) {
        v.visibility = View.VISIBLE
        v.alpha = 0f
        v.translationY = v.height.toFloat()
        v.animate().setDuration(200).translationY(0f).alpha(1f).setListener(null).start()
    }

    fun showOut(v: View) {
        v.animate().setDuration(200).translationY(v.height.toFloat()).alpha(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    v.visibility = View.GONE
                }
            }).start()
    }

    /** Turns v to 135° when rotate is true, back to 0° otherwise; returns rotate. */
    fun rotateFab(v: View, rotate: Boolean): Boolean {
        v.animate().setDuration(200).rotation(if (rotate) 135f else 0f)
        return rotate
    }
}
