package collections

/**
 * Copies the array into an Array<Any?>, unless it came from varargs and already is one.
 */
internal fun <T> Array<out T>.copyToArrayOfAny(isVarargs: Boolean): Array<out Any?> =
    if (isVarargs && this.javaClass == Array<Any?>::class.java)
        @Suppress("UNCHECKED_CAST") (this as Array<Any?>)
    else
        java.util.Arrays.copyOf(this, this.size, Array<Any?>::class.java)

internal fun throwIndexOverflow(): Nothing {
    throw ArithmeticException("Index overflow has happened.")
}
