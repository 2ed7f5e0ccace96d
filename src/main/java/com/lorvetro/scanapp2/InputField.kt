package com.lorvetro.scanapp2

/**
 * One field of an input form, as ApiManager.parseInput reads it. Only name, label, type,
 * required, barcode and readonly are always set.
 */
data class InputField(
    val name: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val min: Int?,
    val max: Int?,
    val options: List<String>?,
    val defaultValue: String?,
    val placeholder: String?,
    val rows: Int?,
    val maxWidth: Int?,
    val maxHeight: Int?,
    val quality: Int?,
    val barcode: Boolean,
    val readonly: Boolean
)
