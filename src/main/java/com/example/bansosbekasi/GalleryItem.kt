package com.example.bansosbekasi

// Data klas sderhana untuk menyimpan info gambar
data class GalleryItem(
    val url: String,
    val title: String,
    var isSelected: Boolean = false
)
