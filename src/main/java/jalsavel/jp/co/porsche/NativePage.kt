package jalsavel.jp.co.porsche

/**
 * Native screens; web screens are selected through WebPage instead.
 */
enum class NativePage {
    Top,        // ログインボタン
    Main,
    Driving,    // 走行中画面
    Result,     // 走行結果
    Route,      // 走行ルート
}
