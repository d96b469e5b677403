/*
 * Names one destination page, either native or web, or both.
 */
package jalsavel.jp.co.porsche

data class PageType(val nativePage: NativePage? = null,
                    val webPage: WebPage? = null)
