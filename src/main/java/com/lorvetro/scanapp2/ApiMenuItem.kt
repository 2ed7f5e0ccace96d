package com.lorvetro.scanapp2

/**
 * Only id and label are required; icon, action and api may be null.
 */
data class ApiMenuItem(
    val id: String,
    val label: String,
    val icon: String?,
    val action: String?,
    val api: String?
)
