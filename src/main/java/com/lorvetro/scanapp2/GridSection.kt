/*
 * Table section of column names and string-cell rows, collapsed by default, with optional widths,
 * aligns, style and actions.
 */
package com.lorvetro.scanapp2

data class GridSection(
    val title: String,
    val collapsed: Boolean = true,
    val style: String? = null,
    val columns: List<String>,
    val widths: List<Int>?,
    val aligns: List<String>?,
    val rows: List<List<String>>,
    val actions: GridActions? = null
)
