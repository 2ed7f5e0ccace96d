package com.lorvetro.scanapp2

/**
 * The submit button of a form or grid; params are sent with the form's data.
 */
data class SubmitAction(
    val label: String,
    val api: String,
    val params: Map<String, String>?
)
