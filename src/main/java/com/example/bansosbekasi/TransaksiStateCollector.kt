/*
 * Maps each emitted TransaksiState onto the form activity: Loading shows the overlay, Success and
 * Error hide it and open the finish or error dialog, and other states are ignored.
 */
package com.example.bansosbekasi

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

class TransaksiStateCollector(private val activity: FormPenyaluranActivity) : FlowCollector<TransaksiState> {
    override suspend fun emit(value: TransaksiState) {
        when (value) {
            is TransaksiState.Loading -> activity.loadingOverlay.visibility = View.VISIBLE
            is TransaksiState.Success -> { activity.loadingOverlay.visibility = View.GONE; activity.tampilkanDialogSelesai() }
            is TransaksiState.Error -> { activity.loadingOverlay.visibility = View.GONE; activity.tampilkanDialogError(value.message) }
            else -> {}
        }
    }
}
