/*
 * Login screen activity that handles signing in and signing up against a remote API. Text watchers
 * copy the login fields into the user and pwd properties, and the login button reads those
 * properties when it sends them to API.connect. Both flows check connectivity first, show the
 * shared loading dialog, make the API call in a lifecycle coroutine, and then read the reply
 * string. A reply of the form "prefix/message" shows only the part after the first slash. An
 * observed update flag toggles a banner, and onResume starts an update check each time the screen
 * returns while online.
 */
package com.example.ins_padlock_full.page

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.example.ins_padlock_full.API.API
import com.example.ins_padlock_full.FileManager.Update
import com.example.ins_padlock_full.R
import com.example.ins_padlock_full.helper.Helper
import com.example.ins_padlock_full.helper.Helper_val
import com.example.ins_padlock_full.loading.showLoading
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class login : AppCompatActivity() {
    /**
     * One dialog instance is reused by login and sign-up, so every show and dismiss is guarded by
     * isAdded; showing a fragment that is already added throws. showNow adds it at once, so a reply
     * that comes back quickly already finds it added.
     */
    val loadingDialog = showLoading()
    /**
     * Kept in sync with the username field by its watcher, so the click handler never reads the
     * view directly; it resets to empty when the sign-up flow clears the field.
     */
    var user = ""
    /**
     * Mirrors the password field in the same way as user.
     */
    var pwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_page)
        val username = findViewById<EditText>(R.id.username)
        username.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            // afterTextChanged fires on every edit, setText included, so the property always holds
            // the field's current text.
            override fun afterTextChanged(p0: Editable?) {
                user = username.text.toString()
            }

        })
        val password = findViewById<TextInputEditText>(R.id.password)
        password.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                pwd = password.text.toString()
            }

        })
        val errorText = findViewById<TextView>(R.id.errorText)
        val getUser = findViewById<Button>(R.id.getUser)
        getUser.setOnClickListener{
            if (Helper.isInternetAvailable(this)) {//API call
                // The loading text is set before showNow so the dialog can pick it up when it is
                // shown.
                Helper_val.textLoading = "Loging in, please wait..."
                if (!loadingDialog.isAdded) {
                    loadingDialog.showNow(supportFragmentManager, "loading_dialog")
                }
                // The coroutine is tied to the activity lifecycle, so it is cancelled if the
                // activity is destroyed while API.connect is still waiting.
                lifecycleScope.launch {
                    val data = API.connect(user, pwd)
                    // The dialog is dismissed before the reply is checked, so it closes on success
                    // and on failure alike.
                    if (loadingDialog.isAdded) {
                        loadingDialog.dismissAllowingStateLoss()
                    }

                    // Only an exact match moves on to the Connect screen; any other reply,
                    // including one with extra text, is shown as an error.
                    if (data == "Rights recovered") {//goToConnect
                        val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                        val infoTexte = dialogViewWrite.findViewById<TextView>(R.id.text)
                        // split("/")[1] takes the second segment, so "Error/Bad password" shows
                        // "Bad password", and "a/b/c" shows only "b".
                        infoTexte.text = if (data.contains("/")){data.split("/")[1]} else {data}

                        val builder = AlertDialog.Builder(this@login)
                            .setTitle("Information")
                            .setView(dialogViewWrite)

                        val dial = builder
                            .setPositiveButton("OK") { _, _ ->
                                val intent = Intent(this@login, Connect::class.java)
                                startActivity(intent)
                            }
                            .create()

                        // window is not null once create() has returned, which is why the
                        // background is set after create and before show.
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    } else {
                        // A failed login is shown inline in errorText, not in a dialog, so the
                        // user can edit the fields and try again.
                        errorText.text = if (data.contains("/")){data.split("/")[1]} else {data}
                    }
                }
            } else {
                // When offline, an information dialog is shown and no API call is made.
                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                val infoTexte = dialogViewWrite.findViewById<TextView>(R.id.text)
                val data = "Not connected to Internet, please connect before try again"
                infoTexte.text = data

                val builder = AlertDialog.Builder(this@login)
                    .setTitle("Information")
                    .setView(dialogViewWrite)

                val dial = builder
                    .setPositiveButton("OK") { _, _ ->

                    }
                    .create()

                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()
            }
        }
        val postUser = findViewById<TextView>(R.id.postUser)
        postUser.setOnClickListener {
            if (Helper.isInternetAvailable(this)) {//API call
                // Clearing the fields also runs their watchers, so user and pwd become empty
                // again.
                username.setText("")
                password.setText("")
                Helper_val.textLoading = "Please enter a username and a password"
                val dialogViewWrite = layoutInflater.inflate(R.layout.sign_up, null)
                // This local user hides the activity's user property inside this listener; the
                // sign-up fields never change the login credentials.
                val user = dialogViewWrite.findViewById<EditText>(R.id.username_sign)
                val pass = dialogViewWrite.findViewById<TextInputEditText>(R.id.password_sign)
                val error = dialogViewWrite.findViewById<TextView>(R.id.errorText_sign)
                val dial = AlertDialog.Builder(this)
                    .setTitle("Sign Up")
                    .setView(dialogViewWrite)
                    .setPositiveButton("Sign Up") { _, _ ->

                    }
                    .setNegativeButton("Cancel") { _, _ ->

                    }
                    .create()

                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()
                // The positive button's listener is replaced after show(), since getButton has no
                // button to return before then. The replacement stops the dialog closing on every
                // tap, so it stays open to show validation or server errors.
                dial.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // Both fields must be non-empty before any request or loading dialog starts;
                    // otherwise only a toast is shown.
                    if (user.text.toString() != "" && pass.text.toString() != "") {
                        if (!loadingDialog.isAdded) {
                            loadingDialog.showNow(supportFragmentManager, "loading_dialog")
                        }
                        lifecycleScope.launch {
                            Helper_val.textLoading = "Signing up, please wait..."
                            val data = API.api_postUser(user.text.toString(),pass.text.toString())
                            if (loadingDialog.isAdded) {
                                loadingDialog.dismissAllowingStateLoss()
                            }
                            // take(15) compares the first 15 characters, which is exactly the
                            // length of "Account created". A reply such as "Account
                            // created/Welcome" therefore passes, and the message shows "Welcome".
                            if (data.take(15) == "Account created") {
                                // The sign-up form closes only on success; on failure it stays
                                // open with the error text filled in below.
                                dial.dismiss()
                                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                                val infoTexte = dialogViewWrite.findViewById<TextView>(R.id.text)
                                infoTexte.text = if (data.contains("/")){data.split("/")[1]} else {data}

                                val d = AlertDialog.Builder(this@login)
                                    .setTitle("Information")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ ->

                                    }
                                    .create()

                                d.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                d.show()
                            } else {
                                // The server's message goes into the sign-up dialog's own error
                                // view, not the login screen's errorText.
                                error.text = if (data.contains("/")){data.split("/")[1]} else {data}
                            }
                        }
                    } else {
                        Toast.makeText(this, "Please make sure you enter a Username and a Password", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                val infoTexte = dialogViewWrite.findViewById<TextView>(R.id.text)
                val data = "Not connected to Internet, please connect before try again"
                infoTexte.text = data

                val builder = AlertDialog.Builder(this)
                    .setTitle("Information")
                    .setView(dialogViewWrite)

                val d = builder
                    .setPositiveButton("OK") { _, _ ->

                    }
                    .create()

                d.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                d.show()
            }
        }
        val updateStatusBanner = findViewById<TextView>(R.id.update_status_banner)
        // Observing with the activity as owner means updates arrive only while it is at least
        // started, and the observer is removed when it is destroyed.
        Helper.updateOnline.observe(this, Observer { updateOnline ->
            if (updateOnline) {
                updateStatusBanner.visibility = View.VISIBLE
            } else {
                updateStatusBanner.visibility = View.GONE
            }
        })
    }

    override fun onResume() {
        super.onResume()
        val isOnline = Helper.isInternetAvailable(this)
        if (isOnline){
            // This runs on every resume, not just the first start, so returning to the screen
            // while online checks for an update again.
            Update.getApkFromWeb(this, supportFragmentManager)
        }
    }
}
