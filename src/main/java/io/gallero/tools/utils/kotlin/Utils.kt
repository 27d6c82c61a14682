package io.gallero.tools.utils.kotlin

/** Monotonic time in milliseconds, for measuring intervals. */
fun currentSyncTimeMillis(): Long = System.nanoTime() / 1_000_000

fun Int.isEven(): Boolean = this % 2 == 0

/** The nearest even number towards zero, e.g. 1081 gives 1080. */
fun reduceToEven(value: Int): Int = value - value % 2
