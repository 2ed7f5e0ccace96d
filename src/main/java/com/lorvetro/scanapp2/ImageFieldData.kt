package com.lorvetro.scanapp2

import android.graphics.Bitmap
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

// Dados auxiliares para campos de imagem
data class ImageFieldData(
    val imageView: ImageView,
    val removeButton: Button,
    val statusText: TextView,
    var bitmap: Bitmap? = null,
    var base64: String? = null,
    var field: InputField? = null
)
