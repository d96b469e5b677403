/*
 * Immutable share request: target type, link to share and message text.
 */
package jalsavel.jp.co.porsche

data class SnsParameter (val type: SnsType, val url: String, val message: String)
