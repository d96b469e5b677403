package jalsavel.jp.co.porsche

/**
 * The app's settings.
 */
object Config {
    // Log output (MyLog) and the web page's console messages
    val DEVELOP = true

    // Driving log: kept on screen and in external storage, which also asks for the storage permission
    var DRIVING_LOG = false

    // The API server; the replacement in stubs/server listens here on this machine
    val API_BASE_URL = "http://127.0.0.1:18080"
}
