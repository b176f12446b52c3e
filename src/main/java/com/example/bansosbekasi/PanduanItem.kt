/*
 * One help entry. isExpanded is the row's open state and starts collapsed.
 */
package com.example.bansosbekasi

data class PanduanItem(
    val category: String,
    val title: String,
    val description: String,
    var isExpanded: Boolean = false
)
