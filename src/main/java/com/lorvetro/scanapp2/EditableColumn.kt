package com.lorvetro.scanapp2

/**
 * Representa uma coluna editável.
 */
data class EditableColumn(
    val column: Int,  // índice da coluna
    val type: String,
    val label: String,
    val api: String,
    val min: Int? = null,
    val max: Int? = null,
    val options: List<String>? = null
)
