package com.lorvetro.scanapp2

/**
 * Only id and label are required; icon, action, api and params may be null. params fill the
 * {key} placeholders of a scanner item's api.
 */
data class ApiMenuItem(
    val id: String,
    val label: String,
    val icon: String?,
    val action: String?,
    val api: String?,
    val params: Map<String, String>? = null
)
