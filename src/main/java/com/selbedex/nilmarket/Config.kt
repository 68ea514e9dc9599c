package com.selbedex.nilmarket

// Central configuration of the store the app wraps.
object Config {
    /**
     * Bare host name with no scheme or path. Every URL below is on this host.
     */
    const val HOST = "shop.example"

    // Landing page.
    const val START_URL = "https://shop.example/nilmarket/"

    // Category list page.
    const val CATS_URL = "https://shop.example/nilmarket/"

    // Store search endpoint; the query is appended.
    const val SEARCH_URL = "https://shop.example/?bnk=1&post_type=product&s="

    // Autocomplete (AJAX) endpoint for the suggestion drop-down; the query is appended.
    const val SUGGEST_URL = "https://shop.example/wp-admin/admin-ajax.php?action=bnk_suggest&q="

    // The store's cart / my-account pages.
    const val CART_URL = "https://shop.example/cart/"
    /**
     * Like CART_URL, this ends in a slash, matching the store's page paths.
     */
    const val USER_URL = "https://shop.example/my-account/"

    // Dynamic app config fetched from the server.
    const val CONFIG_URL = "https://shop.example/nilmarket-appconfig.json"

    // Default server-driven notification feed.
    const val NOTES_URL = "https://shop.example/nilmarket-notes.json"

    // Tag that identifies the app to the store (also sent as the notes feed User-Agent).
    const val UA_TAG = "NilMarketApp"

    // Payment-gateway hosts.
    val PAYMENT_HOSTS = listOf(
        "shaparak.ir", "zarinpal.com", "idpay.ir", "zibal.ir",
        "payping.ir", "nextpay.org", "vandar.io", "pay.ir", "bitpay.ir"
    )
}
