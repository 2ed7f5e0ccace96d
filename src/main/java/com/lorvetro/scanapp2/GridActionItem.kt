/*
 * Grid action whose api is required, with optional description, icon, confirm and params.
 */
package com.lorvetro.scanapp2

data class GridActionItem(
    val label: String,
    val description: String?,
    val icon: String?,
    val api: String,
    val confirm: String?,
    val params: Map<String, String>? = null
)
