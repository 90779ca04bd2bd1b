package app.mod.detail

import android.widget.Button
import android.widget.TextView
import dev.orange.seventyfour.ui.animateLoadingDots
import kotlinx.coroutines.Job

/** The loading dots in [view]. */
fun animateTextAppearToUp(view: TextView, dots: Array<String?>, interval: Long): Job =
    view.animateLoadingDots(Array(dots.size) { dots[it] ?: "" }, interval)

/** [text] on [button], followed by the loading dots. */
fun animateButtonTextAppearAndUp(button: Button, text: String, dots: Array<String?>, interval: Long): Job =
    button.animateLoadingDots(Array(dots.size) { text + (dots[it] ?: "") }, interval)

fun Job.cancelDotsAnimation() = cancel()
