package dev.orange.seventyfour.ui

import android.widget.TextView
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows [frames] in turn, one every [interval] ms, until the returned job is cancelled. A view
 * animates once at a time: starting again cancels the job it ran before.
 */
fun TextView.animateLoadingDots(frames: Array<String>, interval: Long): Job {
    stopLoadingDots()
    return MainScope().launch {
        while (true) for (frame in frames) {
            text = frame
            delay(interval)
        }
    }.also { tag = it }
}

/** Cancels the dots that [animateLoadingDots] runs in this view, if any. */
fun TextView.stopLoadingDots() {
    (tag as? Job)?.cancel()
}
