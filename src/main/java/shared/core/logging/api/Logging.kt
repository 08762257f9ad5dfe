package shared.core.logging.api

import android.util.Log

/** Gives its subclass (a companion, say) a [logger] under its class name. */
open class Logging {
    val logger: Logger? = Logger(javaClass.name)

    class Logger(private val tag: String) {
        fun error(error: Throwable) {
            Log.e(tag, error.message, error)
        }
    }
}
