/*
 * Converts between strings and Dates with SimpleDateFormat, returning null or an empty string
 * instead of throwing on a bad pattern.
 */
package jalsavel.jp.co.porsche

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

fun String.toDate(pattern: String = "yyyy-MM-dd'T'HH:mm:ss"): Date? {
    val sdFormat: SimpleDateFormat? = try { SimpleDateFormat(pattern) } catch (e: IllegalArgumentException) { null }
    // Unparseable input, or a null format from a bad pattern, yields null.
    return try { sdFormat?.parse(this) } catch (e: ParseException) { null }
}

fun Date.toFormattedString(pattern: String = "yyyy-MM-dd'T'HH:mm:ss"): String {
    val sdFormat = try { SimpleDateFormat(pattern) } catch (e: IllegalArgumentException) { null }
    return try { sdFormat?.format(this) ?: "" } catch (e: ParseException) { "" }
}
