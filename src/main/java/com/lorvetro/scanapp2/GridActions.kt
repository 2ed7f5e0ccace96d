/*
 * Groups grid action items under an optional title; the items list is non-null.
 */
package com.lorvetro.scanapp2

data class GridActions(
    val title: String?,
    val items: List<GridActionItem>
)
