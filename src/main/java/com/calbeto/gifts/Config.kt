package com.calbeto.gifts

object Config {
    const val BASE_URL = "https://giftshop.example/wp-json/imk-gifts/v1/"
    const val PRIVACY_URL = "https://giftshop.example/privacy-policy/"

    const val DELETE_URL = "https://giftshop.example/delete-my-account/"

    const val APP_VERSION = "2.0.0"
}
