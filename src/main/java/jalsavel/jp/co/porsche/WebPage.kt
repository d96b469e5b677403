/*
 * Web page routes, each constant holding a path string that begins with a slash.
 */
package jalsavel.jp.co.porsche

enum class WebPage(val value: String) {
    Empty("/"),
    Login("/login"),
    Signup("/signup"),
    Profile("/profile"),
    Incentive("/incentive"),
    News("/news"),
    Gallery("/gallery"),
    Link("/linklist")
}
