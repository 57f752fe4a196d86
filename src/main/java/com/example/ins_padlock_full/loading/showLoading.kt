package com.example.ins_padlock_full.loading

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.example.ins_padlock_full.R
import com.example.ins_padlock_full.helper.Helper_val

class showLoading : DialogFragment() {

    /**
     * Shows a non-cancellable spinner beside the current Helper_val.textLoading text, read once
     * when the dialog is created.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Create a ProgressBar
        val progressBar = ProgressBar(requireContext())
        progressBar.isIndeterminate = true
        // Size is in pixels, not dp, so it appears smaller on dense screens.
        progressBar.layoutParams = LinearLayout.LayoutParams(100, 100) // Adjust size as needed

        // Create a TextView to show loading text
        val loadingText = TextView(requireContext())
        loadingText.text = Helper_val.textLoading
        loadingText.textSize=20f
        loadingText.setPadding(16, 0, 0, 0)

        // Create a LinearLayout to hold the ProgressBar and TextView
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.addView(progressBar)
        layout.addView(loadingText)

        layout.setPadding(10, 25, 10, 25)
        // Create an AlertDialog and set the custom layout
        val dialog = AlertDialog.Builder(requireContext())
            .setView(layout)
            .setCancelable(false)
            .create()

        dialog.setCanceledOnTouchOutside(false)
        // Throws if the dialog has no window; the custom drawable replaces the default background.
        dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)

        // DialogFragment shows the returned dialog itself, so this call is redundant.
        dialog.show()
        return dialog
    }
}
