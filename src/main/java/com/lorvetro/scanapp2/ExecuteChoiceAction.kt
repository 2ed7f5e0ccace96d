/*
 * Calls the choice's API with the received string as the code parameter, URL-encoded, so "A&B"
 * becomes api?code=A%26B.
 */
package com.lorvetro.scanapp2

import java.net.URLEncoder

class ExecuteChoiceAction(private val choice: ChoiceItem, private val activity: MainActivity) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // With a null api nothing is called.
        choice.api?.let { api ->
            activity.callApi("$api?code=${URLEncoder.encode(it, "UTF-8")}")
        }
    }
}
