/*
 * Builds, in code, a dialog announcing an update: a centered message above two equal-width
 * buttons. Each button first calls its listener method and then dismisses the fragment. Both
 * setCancelable(false) and setCanceledOnTouchOutside(false) are set, so back presses and outside
 * touches do not close it. Only the buttons or the self-dismiss with no listener close it.
 */
package com.example.ins_padlock_full.loading

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.example.ins_padlock_full.R

/**
 * The listener is a constructor argument, so it is lost if the system recreates the fragment
 * through the no-argument constructor; the recreated dialog then closes itself.
 */
class update_available(private val listener: UpdateDialogListener? = null) : DialogFragment() {

    /**
     * One callback per button; each runs at most once per press, before the dialog closes.
     */
    interface UpdateDialogListener {
        fun onUpdateConfirmed()
        fun onUpdateIgnored()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // dismiss() does not return early, so the dialog below is still built and returned.
        if (listener == null) dismiss()
        val message = TextView(requireContext())
        message.text = "Une mise à jour est disponible"
        message.textSize = 20F
        message.gravity = Gravity.CENTER
        message.setPadding(16, 0, 16, 0)
        val updateButton = Button(requireContext())
        updateButton.text = "Mettre à jour"
        updateButton.textSize=15f
        updateButton.background = ContextCompat.getDrawable(updateButton.context, R.drawable.important_button_background)
        updateButton.setPadding(8, 8, 8, 8)
        updateButton.setOnClickListener {
            // Called before dismiss(), while the fragment is still attached.
            listener?.onUpdateConfirmed()
            dismiss()
        }

        // Create Ignore Button
        val ignoreButton = Button(requireContext())
        ignoreButton.text = "Ignorer"
        ignoreButton.textSize=15f
        ignoreButton.background = ContextCompat.getDrawable(ignoreButton.context, R.drawable.important_button_background)
        ignoreButton.setPadding(8, 8, 8, 8)
        ignoreButton.setOnClickListener {
            listener?.onUpdateIgnored()
            dismiss()
        }
        // Zero width with weight 1 splits the row equally between the buttons; the margins of 15
        // plus 15 are in pixels, not dp.
        val updateButtonParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) // weight=1
        updateButtonParams.marginEnd = 15
        val ignoreButtonParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) // weight=1
        ignoreButtonParams.marginStart = 15
        val layoutBtn = LinearLayout(requireContext())
        layoutBtn.orientation = LinearLayout.HORIZONTAL
        layoutBtn.gravity = Gravity.CENTER
        layoutBtn.addView(updateButton,updateButtonParams)
        layoutBtn.addView(ignoreButton,ignoreButtonParams)
        // The top padding of 75 pixels keeps the buttons apart from the message.
        layoutBtn.setPadding(10, 75, 10, 25)
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.addView(message)
        layout.addView(layoutBtn)

        layout.setPadding(10, 25, 10, 25)
        // Create AlertDialog
        val dialog = AlertDialog.Builder(requireContext())
            .setView(layout)
            .setCancelable(false)
            .create()

        dialog.setCanceledOnTouchOutside(false)
        // create() has already run, so the window exists when the background is set.
        dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
        dialog.show()
        return dialog
    }
}
