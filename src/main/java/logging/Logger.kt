package logging

/** Writes the library's errors to standard error. */
internal object Logger {
    fun error(tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("E/$tag: $message")
        throwable?.printStackTrace()
    }
}
