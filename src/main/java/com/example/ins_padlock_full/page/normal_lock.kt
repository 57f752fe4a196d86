/*
 * Drives the standard lock and unlock screen for one padlock. Its buttons build hex command
 * strings and send them through Helper.writeCMD, and a local broadcast receiver turns the replies
 * into dialogs and status labels. Between onResume and onPause the screen may send one RTC write,
 * sends a status request after 1.5 s, and then repeats that request every 5 s on an IO coroutine.
 * The send_conf image button acts as a shared indicator: each command button colors it and sets
 * enable_send, while a click on it or a B4FF/B5FF reply grays it again. Swipes and the menu move
 * to the supervisor page or restart this one.
 */
package com.example.ins_padlock_full.page

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_padlock_full.R
import com.example.ins_padlock_full.FileManager.Update
import com.example.ins_padlock_full.helper.Helper
import com.example.ins_padlock_full.helper.Helper_val

import java.util.Calendar

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Everything this page sends or receives depends on onResume having registered the receiver and
 * started the jobs, and on onPause undoing both.
 */
class normal_lock : AppCompatActivity() {
    /**
     * Repeating status loop created by startRepeatingTask. It lives in its own CoroutineScope and
     * is not a child of job, so cancelling job does not stop it; stopRepeatingTask must cancel it
     * separately.
     */
    private var job_read: Job? = null
    /**
     * Main-thread job that waits 1.5 s before the first status request. Cancelling it in onPause
     * before the wait ends keeps the repeating loop from starting at all.
     */
    private var job: Job? = null
    /**
     * Bound in onCreate before any click listener can read selectedItemPosition. Its positions
     * match the indexes of Helper_val.auto_relock.
     */
    private lateinit var auto_relock  : Spinner
    /**
     * Both defaults are replaced in onCreate from Helper_val. user_id is pasted into every lock
     * and unlock command as it stands, with no length or format check.
     */
    private var deviceName: String? = ""
    private var user_id: String = "1234"
    /**
     * Evaluated on each read, so every RTC write sends the time of sending.
     */
    private  val rtcValue get() = getSecondsSince2010()
    /**
     * %08X left-pads with zeros and uppercases, so 255 becomes 000000FF. It pads but never
     * truncates, so a count above 0xFFFFFFFF would give more than eight digits. Like rtcValue, it
     * is recomputed on each read.
     */
    private val hexValue get() = String.format("%08X", rtcValue) // Format to 8 hex digits
    /**
     * True while send_conf shows its colored state after a command. A send_conf click grays the
     * button only when this is set, and OK in the B5FF FA dialog clears it.
     */
    private var enable_send: Boolean = false


    // Créer un menu dans la barre d'action
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returning true from this method is what makes the inflated menu show.
        menuInflater.inflate(R.menu.lock_menu, menu)
        // MenuBuilder is an appcompat internal class. The type check keeps setOptionalIconsVisible
        // from being called on other Menu implementations.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true) // Affiche les icônes
        }
        // Only the connexion item is bolded. The span runs from 0 to the full length so every
        // character is covered, and the styled copy replaces the plain title.
        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannableTitle = SpannableString(menuItem?.title)

        // Appliquer le style en gras
        spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        menuItem?.title = spannableTitle
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item returns true so the event stops here; any other id goes to the
        // superclass.
        return when (item.itemId) {
            R.id.menu_connexion -> {
                // Finishing without starting anything returns to whatever activity lies below this
                // one in the back stack.
                finish()
                true
            }
            R.id.menu_normal_lock -> {
                // Choosing this page again starts a fresh instance of it and finishes the current
                // one, so onCreate and onResume run anew.
                val intent = Intent(this, normal_lock::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_supervisor_lock -> {
                // The supervisor page is started and this one finished, so Back from there does
                // not come back here.
                val intent = Intent(this, supervisor_lock::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * Only wires views and reads shared values. No command is sent here, because the receiver and
     * the polling start in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.normal_lock_page)
        Helper_val.anti_reco = true
        // Configure la barre d'action
        val toolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)
        // Chargez votre icône personnalisée
        val customIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        toolbar.overflowIcon = customIcon
        // Pads the toolbar's top by the status bar height so its content is not drawn under the
        // status bar. The insets are returned unchanged so other views can still use them.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.setPadding(
                view.paddingLeft,
                statusBarInsets.top,  // Ajoute la hauteur de la barre de statut
                view.paddingRight,
                view.paddingBottom
            )
            insets
        }

        // permet le compatage gestuel.
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        // Appliquer le détecteur de gestes au layout contenant les fragments
        findViewById<View>(R.id.main_page).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // gestion du spinner pour la confiugarion de l'auto relock.
        auto_relock = findViewById(R.id.auto_relock)
        // The temporary unlock button reads the entry at selectedItemPosition, so the adapter must
        // keep the same order as Helper_val.auto_relock.
        auto_relock.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,  Helper_val.auto_relock).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Activation du bouton de confirmation.
        val send_conf = findViewById<ImageButton>(R.id.send_conf)
        // A click only resets the indicator and sends nothing. When enable_send is false, the
        // click has no effect.
        send_conf.setOnClickListener {
            // Désactiver le bouton de confirmation après envoi
            if(this.enable_send){
                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                send_conf.setImageResource(R.drawable.send_button_gray)
                enable_send = false
            }
        }
        //get deviceName
        deviceName = Helper_val.deviceName
        user_id = Helper_val.userID
        // Activation du bouton de demande Lock Status
        val status_Lock = findViewById<Button>(R.id.status_Lock)
        status_Lock.setOnClickListener {
            // Lock request built from fixed hex fields around user_id; with user_id 1234, the
            // string is 34FF1234EEEEEEEE41FFFFFFFF.
            val command = "34FF" + this.user_id + "EEEEEEEE41FFFFFFFF"
            Helper.writeCMD(command, applicationContext)
            // Activation du bouton de confirmation
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }
        // activation du bouton de demande Unlock permanent
        val status_Unlock = findViewById<Button>(R.id.status_Unlock)
        status_Unlock.setOnClickListener {
            // Permanent unlock has the same layout as the temporary unlock below, with a fixed
            // 0000 tail. With user_id 1234 the string is 35FF1234EEEEEEEE40FFFFFFFF0000.
            val command = "35FF" + this.user_id + "EEEEEEEE40FFFFFFFF0000"
            Helper.writeCMD(command, applicationContext)
            // Activation du bouton d'envoi
            // Définir la nouvelle image et couleur
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }
        val status_tempo_unlock = findViewById<Button>(R.id.status_tempo_unlock)
        status_tempo_unlock.setOnClickListener {
            val delay_pos: Int =  this.auto_relock.selectedItemPosition
            // The first two characters of the chosen entry are read as a decimal number, halved by
            // integer division and written in lowercase hex. An entry starting with 30 gives 15,
            // then f; one starting with 90 gives 45, then 2d. The entry must begin with two digits
            // or parseInt throws.
            val data: String = Integer.toString(Integer.parseInt((Helper_val.auto_relock[delay_pos]).take(2))/2, 16 )
            // Two decimal digits cap the value at 99, so the halved result is at most 49, or 31 in
            // hex. It therefore always fits the two padded characters, and padStart only adds a
            // zero to one-digit results such as f.
            val delay : String = data.padStart(2, '0')
            // The tail is 00 followed by the delay, in place of the 0000 of the permanent unlock.
            // A 30 entry with user_id 1234 sends 35FF1234EEEEEEEE40FFFFFFFF000f.
            val command = "35FF" + this.user_id + "EEEEEEEE40FFFFFFFF" + "00" + delay
            Helper.writeCMD(command, applicationContext)
            // Activation du bouton d'envoi
            // Définir la nouvelle image et couleur
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }
        // page de settings du cadenas (spécial admin)
        val settings = findViewById<ImageButton>(R.id.settings)
        // find returns the first entry whose sn equals deviceName, or null. With no match, or a
        // right other than supervisor, the settings button keeps the visibility the layout gives
        // it.
        val my_right = Helper_val.padlockList.find{it.sn == this.deviceName}
        if(my_right?.right == "supervisor") {
            settings.visibility = View.VISIBLE
        }
        // The listener is set in every case, so the button opens Status whenever it is visible.
        settings.setOnClickListener {
            val intent = Intent(this, Status::class.java)
            startActivity(intent)
        }

        val updateStatusBanner = findViewById<TextView>(R.id.update_status_banner)

        // gestion de la bannière afin de mettre à jour les données.
        updateStatusBanner.setOnClickListener {
            // The update download starts only when Helper.isInternetAvailable reports a
            // connection. Otherwise the tap is ignored without a message.
            val isConnected = Helper.isInternetAvailable(this)
            if(isConnected) {
                Update.getApkFromWeb(this, this.supportFragmentManager)
            }
        }
    }

    // ##### La boucle infinie jout le role du polling du status du cadenas, afin de le trouver à tout moment pour info #####
    private  fun startRepeatingTask() {
        // Runs on an IO thread until cancelled. Each pass sends the status request and then
        // suspends for 5 s. Cancellation is noticed at the isActive check or inside delay.
        job_read =  CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                Helper.writeCMD("03018702", this@normal_lock) // voir afin de modifier le temps d'envoi
                delay(5000)
            }
        }
    }
    private  fun stopRepeatingTask() {
        // Does nothing when the loop was never started, because job_read is still null then.
        job_read?.cancel()
    }


    override fun onResume() {
        super.onResume()
        // Si la connection bluettoth persiste mais que le device ne voit plus rien on repasse sur la page d'acceuil
        val connected=   Connect.bluetoothService

        // Only a non-null service that reports no connection ends the page. When no service
        // exists, the page stays open.
        if (connected != null && !connected.isConnected) {
            finish()
        }

        // enregistrement de la réception des commandes transmises
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())

        val updateStatusBanner = findViewById<TextView>(R.id.update_status_banner)

        // gestion de la barre de mise à jour
        if(Helper.updateOnline.value == true) {
            updateStatusBanner.visibility = View.VISIBLE
        } else {
            updateStatusBanner.visibility = View.GONE
        }
        // The RTC write is requested once: the flag is cleared at once, while the write runs 250
        // ms later on the main looper. hexValue is read at that moment, so a count of 255 would
        // send 11000000FF.
        if(Helper_val.need_rtc) {
            Handler().postDelayed({
                Helper.writeCMD("11" + this.hexValue, this)
            }, 250)
            Helper_val.need_rtc = false
        }

        // Demarrage du polling
        job = CoroutineScope(Dispatchers.Main).launch {
            // Pause
            delay(1500) // Waits for 1.5 seconds before continuing
            // The first request is sent from the main thread. startRepeatingTask then sends the
            // same request at once on IO, so two requests go out together at about 1.5 s, then one
            // every 5 s.
            Helper.writeCMD("03018702", this@normal_lock)//demarrage du polling status   ATTENTION
            startRepeatingTask()
        }
    }

    override fun onPause() {
        super.onPause()

        // supression du listener
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // stop du polling
        job?.cancel()
        // Both jobs are cancelled because they sit in separate scopes. job stops a start that is
        // still waiting, and stopRepeatingTask stops a loop already running.
        stopRepeatingTask()
    }

    /**
     * Both Calendar instances use the default time zone, so the result counts seconds from the
     * reference midnight in local time. The millisecond field is zeroed separately, because set
     * with six fields leaves the current milliseconds in place.
     */
    private fun getSecondsSince2010(): Long {
        // Obtenir la date de référence (1er janvier 2010)
        val referenceDate = Calendar.getInstance().apply {
            set(2010, Calendar.JANUARY, 1, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Obtenir la date actuelle
        val currentDate = Calendar.getInstance()

        // Calculer la différence en secondes
        val differenceInMillis = currentDate.timeInMillis - referenceDate.timeInMillis
        // Integer division drops the partial second, so 1999 ms gives 1.
        return differenceInMillis / 1000
    }

    //#################################gestion du swip ##############################################################
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * A missing first event is treated as starting at 0,0, so each diff becomes the end
         * coordinate. Only horizontal-dominant flings act; vertical or equal movement is ignored,
         * but true is returned in every case.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            if (abs(diffX) > abs(diffY)) { // Mouvement horizontal dominant
                if (diffX > 0) {
                    onSwipeRight() // Swipe vers la droite
                } else {
                    onSwipeLeft() // Swipe vers la gauche
                }
            }
            return true
        }
    }
    private fun onSwipeLeft() {
        // Both swipe directions open supervisor_lock; only the animation pair differs.
        // overridePendingTransition follows startActivity so it applies to that transition, and
        // then finish drops this page.
        val intent = Intent(this, supervisor_lock::class.java)
        startActivity(intent)
        // Ajout de l'animation de transition (optionnel)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }
    private fun onSwipeRight() {
        val intent = Intent(this, supervisor_lock::class.java)
        startActivity(intent)
        // Ajout de l'animation de transition (optionnel)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }
    override fun onBackPressed() {
        // After the default back handling, the Bluetooth service from Connect is closed when one
        // exists. Leaving by Back therefore ends the connection, while the menu and swipe paths
        // leave it open.
        super.onBackPressed()
        // Appelle la méthode pour fermer la connexion Bluetooth
        if(Connect.bluetoothService != null) Connect.bluetoothService?.close()
        finish()

    }
    /**
     * LocalBroadcastManager delivers on the main thread, so views can be touched here directly.
     * Only DISCONNECTED and DATA_AVAILABLE are acted on; other registered actions fall through the
     * when.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"  -> {
                    Toast.makeText(applicationContext, "Disconnected",  Toast.LENGTH_SHORT).show()
                    // A lost connection closes the page after a short toast.
                    finish()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    // Récupérer les données de l'intent
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    // A missing extra skips all handling through the let.
                    val response_init = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    response_init?.let { response ->
                        Log.i("Reponse",response)
                        // The first four characters pick the reply family and are uppercased so
                        // lower-case replies match. Any other prefix is ignored.
                        val reponse = response.take(4).uppercase()
                        when(reponse) {
                            "B4FF" -> {
                                // réponse FA : affichage du pop-up standby_mode
                                if(response.takeLast(2).uppercase() == "FA") {
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.standby_mode, null)


                                    val dial =
                                        AlertDialog.Builder(this@normal_lock).setTitle("Warning")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { dialog, _ ->
                                            }.create()
                                    val window = dial.window
                                    // Changer la couleur de fond de la fenêtre
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                    return@let
                                }
                                // code 07 (hors 12) : le bouton est désactivé après 3,5 s, sans pop-up
                                if(response.takeLast(2).uppercase() == "07" && response.takeLast(4).take(2).uppercase() != "12") {
                                    Handler().postDelayed({
                                        // Définir la nouvelle image et la couleur
                                        val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                        send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                        send_conf.setImageResource(R.drawable.send_button_gray)
                                    }, 3500L)
                                    return@let
                                }
                                //générer un pop up lors de l'apparition de B4FF_XX
                                val dialogViewWrite =
                                    layoutInflater.inflate(R.layout.transfert_success, null)
                                val infoTexte = dialogViewWrite.findViewById<TextView>(R.id.text)
                                // here show if it's a lokout specific case
                                if (response.takeLast(4).take(2).uppercase() == "12") {
                                    infoTexte.text =
                                        "LockOut Lock request. Device is already in LockOut mode. Lock accepted."

                                } else {
                                    // The final two characters select the lock message. Any code
                                    // not listed, such as 06, shows the whole reply in upper case.
                                    when (response.takeLast(2).uppercase()) {
                                        "00" -> infoTexte.text =
                                            "Device found already Locked, Cable is inserted. Lock operation is not executed."

                                        "01" -> infoTexte.text =
                                            "Device found already Locked, Cable is not inserted. Lock operation is not executed."

                                        "02" -> infoTexte.text =
                                            "Validity date expired. Unlock rejected."
                                        "03" -> infoTexte.text =
                                            "Zoning before Lock requested, but Zone service disabled. Lock rejected."

                                        "04" -> infoTexte.text =
                                            "Cable not present, Lock rejected (this status can be received/sent only if lock\nwith cable present is requested)."

                                        "05" -> infoTexte.text = "Cable Cut, Lock rejected."
                                        "08" -> infoTexte.text = "Remote Authorization expected."
                                        "09" -> infoTexte.text = "Zone Check in progress, Wait."
                                        "13" -> infoTexte.text =
                                            "Device is in LockOut mode and this is not LockOut Lock type command\nrequest. Lock rejected."

                                        "14" -> infoTexte.text =
                                            "No more LockOut requests allowed, because UID_LOUT_NB reached. Lock\nrejected."

                                        "15" -> infoTexte.text =
                                            "Supervisor LockOut requested when device is already in LockOut mode. Lock\nrejected."

                                        "16" -> infoTexte.text =
                                            "LockOut Lock request, but Cable Not inserted. Lock rejected."

                                        "17" -> infoTexte.text =
                                            "Bit UNLOCK_NFC in parameter SFN_EN set, but request for unlocking issued\nnot by NFC interface. Request rejected."

                                        else -> infoTexte.text =
                                            "Case not covered : " + response.uppercase()
                                    }
                                }
                                // The empty positive-button lambda just lets OK dismiss the
                                // dialog.
                                val dial =
                                    AlertDialog.Builder(this@normal_lock).setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { dialog, _ ->
                                        }.create()
                                val window = dial.window
                                // Changer la couleur de fond de la fenêtre
                                window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                dial.show()

                                // Désactiver le bouton de confirmation après envoi
                                Handler().postDelayed({
                                    // Définir la nouvelle image et la couleur
                                    val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                }, 3500L)
                            }
                            "B5FF" -> {
                                // réponse FA : affichage du pop-up standby_mode
                                if(response.takeLast(2).uppercase() == "FA") {
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.standby_mode, null)


                                    val dial =
                                        AlertDialog.Builder(this@normal_lock).setTitle("Warning")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { dialog, _ ->

                                                // Désactiver le bouton de confirmation après envoi
                                                // Définir la nouvelle image et la couleur
                                                val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                                send_conf.setImageResource(R.drawable.send_button_gray)
                                                this@normal_lock.enable_send = false
                                            }.create()
                                    val window = dial.window
                                    // Changer la couleur de fond de la fenêtre
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                    return@let
                                }
                                // code 07 (hors 12) : le bouton est désactivé après 3,5 s, sans pop-up
                                if( response.takeLast(2).uppercase() == "07" && response.takeLast(4).take(2).uppercase() != "12") {
                                    Handler().postDelayed({
                                        // Définir la nouvelle image et la couleur
                                        val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                        send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                        send_conf.setImageResource(R.drawable.send_button_gray)
                                    }, 3500L)
                                    return@let
                                }
                                // générer un pop up lors de l'apparition de B5FF_XX
                                val dialogViewWrite =
                                    layoutInflater.inflate(R.layout.transfert_success, null)
                                val infoTexte = dialogViewWrite.findViewById<TextView>(R.id.text)
                                // here show if it's a lokout specific case
                                if (response.takeLast(4).take(2).uppercase() == "12") {
                                    infoTexte.text =
                                        "LockOut Release. Unlock request User ID is in LockOut User ID table, but there\nare still remaining user unlocks waited to unlock device."


                                } else {
                                    // Unlock table. Codes not listed, such as 00, fall to the
                                    // whole-reply message.
                                    when (response.takeLast(2).uppercase()) {
                                        "01" -> infoTexte.text = "Already Unlocked."
                                        "02" -> infoTexte.text =
                                            "Validity date expired. Unlock rejected."
                                        "03" -> infoTexte.text =
                                            "Zoning before Unlock requested, but Zone service disabled. Unlock rejected."
                                        "08" -> infoTexte.text = "Remote Authorization expected."
                                        "09" -> infoTexte.text = "Zone Check in progress, Wait."
                                        "13" -> infoTexte.text =
                                            "Device is in LockOut mode and command issuer User ID is not in LockOut User\nID table. Unlock rejected."

                                        "14" -> infoTexte.text =
                                            "Device is in Supervisor LockOut mode and command with Supervisor issuer\nUser ID is not the last unlock request. Unlock rejected."

                                        "17" -> infoTexte.text =
                                            "Bit UNLOCK_NFC in parameter SFN_EN set, but request for unlocking issued\nnot by NFC interface. Request rejected."

                                        else -> infoTexte.text =
                                            "Case not covered : " + response.uppercase()
                                    }
                                }
                                val dial =
                                    AlertDialog.Builder(this@normal_lock).setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { dialog, _ ->

                                        }.create()
                                val window = dial.window
                                // Changer la couleur de fond de la fenêtre
                                window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                dial.show()
                                // Désactiver le bouton de confirmation après envoi

                                Handler().postDelayed({
                                    // Définir la nouvelle image et la couleur
                                    val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                }, 3500L)
                            }
                            // generaion des status status et cable status.
                            "8301" -> {
                                //verif le status
                                //0x8301 XXXX
                                val data_lock = Integer.parseInt(response.takeLast(4), 16)

                                // Bits 0-1 give the lock state and bits 2-3 the cable state. For 9
                                // (binary 1001), LockBit is 1, Locked, and CableBit is 2, Cut;
                                // higher bits are ignored.
                                val LockBit = data_lock shr 0 and 0x3
                                val CableBit = data_lock shr 2 and 0x3

                                // Lock Status (0x8301_LLSS)
                                val status_status = findViewById<TextView>(R.id.status_status)
                                // Masking with 0x3 limits each value to 0-3, so the four cases
                                // cover every result.
                                when (LockBit) {
                                    0x00 -> status_status.text = "Unlocked"
                                    0x01 -> status_status.text = "Locked"
                                    0x02 -> status_status.text = "Locked in LockOut mode"
                                    0x03 -> status_status.text = "Error"
                                }

                                // Status Cable Union  (0x8301_LLSS)
                                val status_cable = findViewById<TextView>(R.id.status_cable)
                                when (CableBit) {
                                    0x00 -> status_cable.text = "In"
                                    0x01 -> status_cable.text = "Out"
                                    0x02 -> status_cable.text = "Cut"
                                    0x03 -> status_cable.text = "Checks Disable"
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Lists the actions the receiver is registered for; the receiver acts only on DISCONNECTED and
     * DATA_AVAILABLE.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            addAction("com.example.bluetooth.le.EXTRA_DATA")
        }
    }
}
