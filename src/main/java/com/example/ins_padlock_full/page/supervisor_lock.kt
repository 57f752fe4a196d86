/*
 * Runs a padlock control screen over Bluetooth: buttons write lock and unlock command strings
 * through Helper.writeCMD, and replies come back as local broadcasts that gattUpdateReceiver turns
 * into status text, result dialogs and a list of user IDs. While the screen is resumed it polls
 * the device with one fixed command, first after 1.5 s and then every 5 s. onResume registers the
 * receiver, may send the clock once, and starts the poll; onPause unregisters the receiver and
 * cancels both coroutines. The status replies fill userList, and the unlock reply reads it, while
 * enable_send and the send_conf drawables together form a pending-send indicator.
 */
package com.example.ins_padlock_full.page

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_padlock_full.API.API
import com.example.ins_padlock_full.FileManager.Update
import com.example.ins_padlock_full.R
import com.example.ins_padlock_full.helper.Helper
import com.example.ins_padlock_full.helper.Helper_val

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Swiping or choosing the normal lock menu item replaces this activity with normal_lock. The
 * supervisor menu item starts a fresh copy of this activity and finishes the current one.
 */
class supervisor_lock : AppCompatActivity() {
    /**
     * True from a lock or unlock button press until send_conf is tapped or the unlock standby
     * dialog is confirmed. The 3.5 s delayed resets after replies change only the drawables and
     * leave this flag as it is.
     */
    private var enable_send = false
    /**
     * Start-up coroutine from onResume; cancelling it in onPause before its 1.5 s delay ends keeps
     * the repeating poll from being started.
     */
    private var job: Job? = null
    /**
     * Repeating poll coroutine. Each startRepeatingTask call overwrites this reference, so only
     * the latest job can be cancelled through it.
     */
    private var job_read: Job? = null
    /**
     * Serial number of the connected padlock, copied from Helper_val in onCreate and matched
     * against padlockList entries by sn.
     */
    private var deviceName : String = ""
    /**
     * Placed between the command prefix and the fixed tail of every lock and unlock command;
     * onCreate replaces this initial value with Helper_val.userID.
     */
    private var user_id = "1234"
    /**
     * Computed on each read, so the time sent is the time of sending.
     */
    private val rtcValue get() = getSecondsSince2010()
    /**
     * Uppercase hex of rtcValue padded to at least eight digits, e.g. 300 seconds gives
     * "0000012C".
     */
    private val hexValue get() = String.format("%08X", rtcValue)
    /**
     * Shared between the two reply paths: status replies replace it, and the unlock reply with
     * code 12 removes the current user from it and shows the rest.
     */
    var userList: MutableList<String> = mutableListOf<String>()


    /**
     * Registered in onResume and unregistered in onPause, so replies are handled only while the
     * screen is in the foreground. Actions in the filter that have no branch here fall through
     * without effect.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Déconnexions de l'appareil
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()

                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth","ACTION AVAILABLE")
                    intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")?.let { response ->
                        Log.i("Reponse",response)
                        // The reply type is picked from its first four characters, uppercased, so
                        // lowercase hex replies match too; unknown prefixes are ignored.
                        when (response.take(4).uppercase()) {
                            // GET CURRENT PADLOCK STATUS :
                            "8302" -> {
                                // Characters 8 to 11 hold a 16-bit status word. Bits 0-1 are the
                                // lock state and bits 2-3 the cable state, e.g. "0005" = 5 gives
                                // lock_state 1 (Locked) and seal_state 1 (Out).
                                val statusHex = response.substring(8, 12)
                                val statusValue = statusHex.toInt(16)
                                val lock_state    = (statusValue shr 0) and 0x03
                                val seal_state    = (statusValue shr 2) and 0x03
                                val status_status: TextView = findViewById(R.id.status_status)
                                when (lock_state) {
                                    0 -> status_status.text = "Unlocked"
                                    1 -> status_status.text = "Locked"
                                    2 -> status_status.text = "Locked in LockOut mode"
                                    3 -> status_status.text = "Error"
                                }
                                val status_cable: TextView = findViewById(R.id.status_cable)
                                when (seal_state) {
                                    0 -> status_cable.text = "In"
                                    1 -> status_cable.text = "Out"
                                    2 -> status_cable.text = "Cut"
                                    3 -> status_cable.text = "Checks Disable"
                                }

                                // USER ID
                                val userID_B0 = response.substring(16, 18).toInt(16)
                                val state_lockout = (userID_B0 and 0x80) shr 7
                                val nbOfUser = userID_B0 and 0x0F
                                if (nbOfUser > 0) {
                                    // Sixty characters hold up to fifteen 4-character user slots;
                                    // only the first nbOfUser slots are read, each at offset i *
                                    // 4.
                                    val usersIDs = response.substring(18, 78)
                                    // Each poll rebuilds the list, so users who have left it drop
                                    // out.
                                    userList = mutableListOf<String>()
                                    for (i in 0 until nbOfUser){
                                        // Slots equal to "0000" are empty and skipped, and an ID
                                        // already in the list is not added again.
                                        if (usersIDs.substring(i * 4, i * 4 + 4) != "0000") {
                                            if (!userList.contains(usersIDs.substring(i * 4, i * 4 + 4))) {
                                                userList.add(usersIDs.substring(i * 4, i * 4 + 4))
                                            }
                                        }
                                    }
                                }else{
                                    // A count of zero empties the list, so a later code-12 unlock
                                    // reply shows no remaining IDs.
                                    if (userList.size > 0){
                                        userList = mutableListOf<String>()
                                    }

                                }
                                Log.w("USERLIST",userList.toString())

                            }

                            // RESPONSE FOR LOCK
                            "B4FF" -> {
                                // FA as the last byte shows the standby warning and returns before
                                // the result dialog and before the delayed button reset.
                                if (response.takeLast(2).uppercase() == "FA") {
                                    val dialogViewWrite =
                                        layoutInflater.inflate(R.layout.standby_mode, null)
                                    val dialog =
                                        AlertDialog.Builder(this@supervisor_lock).setTitle("Warning")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                            }.create()
                                    dialog.window?.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dialog.show()
                                    return
                                }
                                // Code 07 closes the reply silently: only the send button is
                                // grayed after 3.5 s, with no dialog. The exception is a reply
                                // whose byte before last is 12, which goes on to the LockOut
                                // message.
                                if (response.takeLast(2).uppercase() == "07"){
                                    if (response.takeLast(4).take(2).uppercase() != "12"){
                                        val handler = Handler()
                                        handler.postDelayed({
                                            val send_conf : ImageButton = findViewById(R.id.send_conf)
                                            send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                            send_conf.setImageResource(R.drawable.send_button_gray)
                                        }, 3500)
                                        return
                                    }
                                }
                                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                                val infoTexte = dialogViewWrite.findViewById<TextView>(R.id.text)
                                // The byte before last is checked before the last byte, so any
                                // reply ending in 12xx shows the LockOut message whatever its
                                // final code; e.g. "...1207" and "...1200" both land here.
                                if (response.takeLast(4).take(2).uppercase() == "12"){
                                    infoTexte.setText("LockOut Lock request. Device is already in LockOut mode. Lock accepted.")
                                }else{
                                    when (response.takeLast(2).uppercase()) {
                                        "00" -> infoTexte.setText("Device found already Locked, Cable is inserted. Lock operation is not executed.")
                                        "01" -> infoTexte.setText("Device found already Locked, Cable is not inserted. Lock operation is not executed.")
                                        "02" -> infoTexte.setText("Validity date expired. Unlock rejected.")
                                        "03" -> infoTexte.setText("Zoning before Lock requested, but Zone service disabled. Lock rejected.")
                                        "04" -> infoTexte.setText("Cable not present, Lock rejected (this status can be received/sent only if lock\nwith cable present is requested).")
                                        "05" -> infoTexte.setText("Cable Cut, Lock rejected.")
                                        "08" -> infoTexte.setText("Remote Authorization expected.")
                                        "09" -> infoTexte.setText("Zone Check in progress, Wait.")
                                        "13" -> infoTexte.setText("Device is in LockOut mode and this is not LockOut Lock type command\nrequest. Lock rejected.")
                                        "14" -> infoTexte.setText("No more LockOut requests allowed, because UID_LOUT_NB reached. Lock\nrejected.")
                                        "15" -> infoTexte.setText("Supervisor LockOut requested when device is already in LockOut mode. Lock\nrejected.")
                                        "16" -> infoTexte.setText("LockOut Lock request, but Cable Not inserted. Lock rejected.")
                                        "17" -> infoTexte.setText("Bit UNLOCK_NFC in parameter SFN_EN set, but request for unlocking issued\nnot by NFC interface. Request rejected.")
                                        else -> { infoTexte.setText("Case not covered : ${response.uppercase()}") }
                                    }
                                }
                                // The result dialog is shown right away, and the send button keeps
                                // its active look until the delayed reset below runs 3.5 s later.
                                val dialog = AlertDialog.Builder(this@supervisor_lock)
                                    .setTitle("Information")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ ->
                                    }
                                    .create()
                                dialog.window?.setBackgroundDrawableResource(R.drawable.popup_background)
                                dialog.show()
                                val handler = Handler()
                                handler.postDelayed({
                                    val send_conf : ImageButton = findViewById(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                }, 3500)
                            }

                            // RESPONSE FOR UNLOCK
                            "B5FF" -> {
                                // Unlike the lock reply, confirming this standby dialog also
                                // resets the send button and clears enable_send.
                                if (response.takeLast(2).uppercase() == "FA") {
                                    val dialogViewWrite =
                                        layoutInflater.inflate(R.layout.standby_mode, null)
                                    val dialog =
                                        AlertDialog.Builder(this@supervisor_lock).setTitle("Warning")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                                val send_conf : ImageButton = findViewById(R.id.send_conf)
                                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                                send_conf.setImageResource(R.drawable.send_button_gray)
                                                enable_send = false
                                            }.create()
                                    dialog.window?.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dialog.show()
                                    return
                                }

                                // Same silent path as the lock reply: code 07 without a preceding
                                // 12 only grays the button after 3.5 s.
                                if (response.takeLast(2).uppercase() == "07"){
                                    if (response.takeLast(4).take(2).uppercase() != "12"){
                                        val handler = Handler()
                                        handler.postDelayed({
                                            val send_conf : ImageButton = findViewById(R.id.send_conf)
                                            send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                            send_conf.setImageResource(R.drawable.send_button_gray)
                                        }, 3500)
                                        return
                                    }
                                }
                                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                                val infoTexte = dialogViewWrite.findViewById<TextView>(R.id.text)
                                if (response.takeLast(4).take(2).uppercase() == "12"){
                                    // The current user is taken out of the last polled list, so
                                    // the message names only the other users still expected to
                                    // unlock, e.g. ["00AB", "00CD"] shown as "00AB / 00CD".
                                    userList.removeIf { it == Helper_val.userID }
                                    val ids_remain = userList.joinToString(" / ")
                                    infoTexte.setText("LockOut Release. But there are still remaining user unlocks waited to unlock device :\n$ids_remain")
                                    // The username lookup runs after the message text is already
                                    // set; the names it returns then replace the IDs.
                                    lifecycleScope.launch {
                                        // userList is read again when this coroutine runs; the
                                        // lifecycleScope job is cancelled if the activity is
                                        // destroyed first.
                                        val reponse = API.api_getUsername(userList)
                                        Log.w("REPONSE",reponse)
                                        infoTexte.setText("LockOut Release. But there are still remaining user unlocks waited to unlock device :\n$reponse")
                                    }

                                }else{
                                    when (response.takeLast(2).uppercase()) {
                                        "01" -> infoTexte.setText("Already Unlocked.")
                                        "02" -> infoTexte.setText("Validity date expired. Unlock rejected.")
                                        "03" -> infoTexte.setText("Zoning before Unlock requested, but Zone service disabled. Unlock rejected.")
                                        "08" -> infoTexte.setText("Remote Authorization expected.")
                                        "09" -> infoTexte.setText("Zone Check in progress, Wait.")
                                        "13" -> infoTexte.setText("Device is in LockOut mode and command issuer User ID is not in LockOut User\nID table. Unlock rejected.")
                                        "14" -> infoTexte.setText("Device is in Supervisor LockOut mode and command with Supervisor issuer\nUser ID is not the last unlock request. Unlock rejected.")
                                        "17" -> infoTexte.setText("Bit UNLOCK_NFC in parameter SFN_EN set, but request for unlocking issued\nnot by NFC interface. Request rejected.")
                                        else -> {
                                            infoTexte.setText("Case not covered : ${response.uppercase()}")
                                        }
                                    }
                                }
                                // Reached after either the code-12 message or one of the coded
                                // messages, so every non-FA, non-silent unlock reply gets a
                                // dialog.
                                val dialog = AlertDialog.Builder(this@supervisor_lock)
                                    .setTitle("Information")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ ->
                                    }
                                    .create()
                                dialog.window?.setBackgroundDrawableResource(R.drawable.popup_background)
                                dialog.show()
                                val handler = Handler()
                                handler.postDelayed({
                                    val send_conf : ImageButton = findViewById(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                }, 3500)
                            }

                        }
                    }
                }
            }
        }
    }
    /**
     * Runs on the IO dispatcher and writes at once and then every 5 s. isActive and delay both let
     * job_read.cancel() stop the loop. The scope is not tied to the activity, so onPause is what
     * stops it.
     */
    private fun startRepeatingTask() {
        job_read = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                Helper.writeCMD("030287029B1F",this@supervisor_lock)
                delay(5000)
            }
        }
    }
    private fun stopRepeatingTask() {
        job_read?.cancel()
    }
    /**
     * The cast to MenuBuilder is needed to show icons in the overflow menu. The connection item's
     * title is then rewrapped as a SpannableString so the whole title renders bold.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.lock_menu, menu)
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannable = SpannableString(menuItem?.title)
        spannable.setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        menuItem?.title = spannable
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Finishing returns to the previous screen. The Bluetooth service is left open here,
            // unlike in onBackPressed.
            R.id.menu_connexion -> {
                finish()
                true
            }
            R.id.menu_normal_lock -> {
                val intent = Intent(this, normal_lock::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_supervisor_lock -> {
                val intent = Intent(this, supervisor_lock::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.supervisor_lock_page)
        // Set on every creation of this screen; its effect lies in code that reads Helper_val.
        Helper_val.anti_reco = true
        val toolbar: Toolbar = findViewById(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        // Adds the status bar height as top padding so the toolbar is not drawn under it. The
        // insets are returned unconsumed for other views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.setPadding(view.paddingLeft, statusBarHeight, view.paddingRight, view.paddingBottom)
            insets
        }
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView = findViewById<View>(R.id.main_page)
        // Returning true consumes every touch on the root view, and the gesture detector only acts
        // on flings.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
        val send_conf : ImageButton = findViewById(R.id.send_conf)
        // Acts only while a command is pending: the tap grays the button and clears enable_send,
        // and a tap while it is already gray does nothing.
        send_conf.setOnClickListener {
            if (enable_send) {
                send_conf.background =
                    getDrawable(R.drawable.send_button_background_gray)
                send_conf.setImageResource(R.drawable.send_button_gray)
                enable_send = false
            }
        }
        deviceName = Helper_val.deviceName  // MISE EN PLACE DU NOM
        user_id = Helper_val.userID
        val status_Lock : Button = findViewById(R.id.status_Lock)
        status_Lock.setOnClickListener {
            // The three command buttons share this pattern: a prefix, user_id, a fixed tail, then
            // the send button switched to its active look. They differ only in the prefix and the
            // fixed tail.
            val command = "34FF" + user_id + "EEEEEEEE42FFFFFFFF"
            Helper.writeCMD(command,applicationContext)
            send_conf.background =
                getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }
        val status_Unlock : Button = findViewById(R.id.status_Unlock)
        status_Unlock.setOnClickListener {
            // Same prefix as the supervisor command below; the two differ only in the byte after
            // the E run.
            val command = "35FF" + user_id + "EEEEEEEE40FFFFFFFF0000"
            Helper.writeCMD(command,applicationContext)
            send_conf.background =
                getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }
        val status_supervisor_lock : Button = findViewById(R.id.status_supervisor_lock)
        // The supervisor button and settings are shown only when this padlock's entry carries the
        // "supervisor" right. Otherwise they keep their layout visibility.
        var right = Helper_val.padlockList.find { it.sn == deviceName }
        if(right?.right == "supervisor"){
            status_supervisor_lock.visibility = View.VISIBLE
        }
        status_supervisor_lock.setOnClickListener {
            val command = "35FF" + user_id + "EEEEEEEE43FFFFFFFF0000"
            Helper.writeCMD(command,applicationContext)
            send_conf.background =
                getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        val settings : ImageButton = findViewById(R.id.settings)
        // The same lookup is repeated for the settings button; a missing entry leaves right null,
        // and the comparison is then false.
        right = Helper_val.padlockList.find { it.sn == deviceName }
        if(right?.right == "supervisor"){
            settings.visibility = View.VISIBLE
        }
        settings.setOnClickListener {
            val intent = Intent(this, Status::class.java)
            startActivity(intent)
        }
        val bannière = findViewById<TextView>(R.id.update_status_banner)
        bannière.setOnClickListener {
            // The update is fetched only when Helper reports internet access; otherwise the tap
            // does nothing.
            val isConnected = Helper.isInternetAvailable(this)
            if(isConnected){
                Update.getApkFromWeb(this,supportFragmentManager)
            }
        }
    }
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * A null start event counts as coordinate 0. Only flings that move more horizontally than
         * vertically navigate, yet all are reported as handled.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (diffX > 0) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
            }
            return true
        }
    }
    /**
     * Both swipe directions open normal_lock and differ only in the slide animation pair.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, normal_lock::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }
    private fun onSwipeRight() {
        val intent = Intent(this, normal_lock::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }
    override fun onBackPressed() {
        super.onBackPressed()
        // Closes the shared Bluetooth service, so going back from here drops the connection,
        // unlike the connection menu item.
        Connect.bluetoothService?.close()
        finish()
    }
    public override fun onResume() {
        super.onResume()
        // A null service gives null == false, which is false, so the screen stays open when no
        // service exists and closes only when the service reports it is disconnected.
        if (Connect.bluetoothService?.isConnected == false) finish()
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        val bannière = findViewById<TextView>(R.id.update_status_banner)
        // The banner is hidden when updateOnline holds false or null and shown only when it holds
        // true.
        if (Helper.updateOnline.value != true) {
            bannière.visibility = View.GONE
        }else{
            bannière.visibility = View.VISIBLE
        }
        // Send the current time (seconds since 2010) to the padlock
        if(Helper_val.need_rtc){
            // The command is built when the delayed block runs, so the time sent is read 250 ms
            // after resume. The flag is cleared at once, so the clock is sent only once until
            // need_rtc is set again.
            Handler().postDelayed({
                Helper.writeCMD("11" + hexValue,this)
            }, 250)
            Helper_val.need_rtc = false
        }
        // After 1.5 s the poll command is written once, and startRepeatingTask writes it again at
        // once, so two identical writes go out together before the 5 s rhythm begins.
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(1500)
            Helper.writeCMD("030287029B1F",this@supervisor_lock)
            startRepeatingTask()
        }
    }
    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the registration in onResume; replies that arrive while
        // paused are not handled by this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // Cancelling both jobs stops the poll whether the start-up delay has finished or not.
        job?.cancel()
        stopRepeatingTask()
    }
    private fun getSecondsSince2010(): Long {
        // Both calendars use the default time zone, so the reference is local midnight. Integer
        // division drops partial seconds, e.g. 90,500 ms gives 90.
        val referenceDate = Calendar.getInstance()
        referenceDate.set(2010, Calendar.JANUARY, 1, 0, 0, 0)
        referenceDate.set(Calendar.MILLISECOND, 0) // minuit le 1er janvier 2010

        // Obtenir la date actuelle
        val currentDate = Calendar.getInstance()

        // Calculer la différence en secondes
        val diffInSeconds = (currentDate.timeInMillis - referenceDate.timeInMillis) / 1000
        return diffInSeconds
    }
    /**
     * Only DISCONNECTED and DATA_AVAILABLE have branches in gattUpdateReceiver; the other actions
     * listed are delivered but not acted on.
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
