/*
 * Choice option: a label with optional api, action, confirmation text and params.
 */
package com.lorvetro.scanapp2

data class ChoiceItem(
    val label: String,
    val api: String?,
    val action: String?,
    val confirm: String?,  // texto de confirmação
    val params: Map<String, String>?
)
