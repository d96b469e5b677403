/*
 * Supported share targets, each paired with a fixed string value.
 */
package jalsavel.jp.co.porsche

enum class SnsType(val value: String) {
    Facebook("com.facebook.composer.shareintent"),
    Twitter("com.twitter.composer"),
}
