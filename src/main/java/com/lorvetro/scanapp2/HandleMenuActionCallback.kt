package com.lorvetro.scanapp2

import java.net.URLEncoder

class HandleMenuActionCallback(private val item: ApiMenuItem, private val owner: MainActivity) : Function1<String, Unit> {
    override fun invoke(code: String) {
        // Does nothing when api is null; the code is URL-encoded.
        item.api?.let { api ->
            val url = "$api?code=${URLEncoder.encode(code, "UTF-8")}"
            owner.callApi(url)
        }
    }
}
