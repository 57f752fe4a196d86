/*
 * Shows the status of the device reached through Connect.bluetoothService and lets the user send a
 * new six-character PIN code. On each resume the page sends commands through Helper.writeCMD, with
 * an RTC value first when Helper_val.need_rtc is set. gattUpdateReceiver then turns the hex
 * replies into the LoRaWAN, battery, seal, tamper and BLE security texts. The receiver and the
 * delayed coroutine job live only between onResume and onPause. The enable_send flag ties the PIN
 * field to the send button: editing turns it on, while a send attempt or a fresh 8305 reply turns
 * it off. Menu entries and horizontal swipes start another page and finish this one.
 */
package com.example.ins_padlock_full.page

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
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
import com.example.ins_padlock_full.helper.Helper
import com.example.ins_padlock_full.helper.Helper_val

import java.util.Calendar

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Status : AppCompatActivity() {
    private var deviceName: String = ""
    private var user_id: String = "1234"
    /**
     * Gates the send button: afterTextChanged sets it true on any edit of the PIN field, and a
     * click, a parsed 8305 reply or a failed length check leaves it false, so repeated clicks send
     * nothing until the text changes again.
     */
    private var enable_send = false
    /**
     * Holds the delayed command launched from onResume when no RTC update is needed; onPause
     * cancels it so the command isn't sent once the page has left the foreground.
     */
    private var job: Job? = null
    /**
     * Taken each time it is read, so the RTC value sent from onResume is the send time. Calendar
     * uses the device's default time zone, so the count starts at local midnight. For example, one
     * day later gives 86400, which hexValue formats as "00015180". Values above FFFFFFFF would
     * give more than 8 digits.
     */
    private val rtcValue get() = getSecondsSince2010()

    // Convert the RTC value into a hexadecimal string with at least 8 digits
    private val hexValue get() = String.format("%08X", rtcValue)

    private var sharedPreferences: SharedPreferences? = null
    /**
     * Returning true shows the menu; the icon flag exists only on the AppCompat MenuBuilder, which
     * is why the type check guards the call.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Gonfle le menu
        menuInflater.inflate(R.menu.app_menu, menu)
        // Active les icônes dans le menu
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        // Applique le style au menu
        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannableTitle = SpannableString(menuItem?.title)
        // The bold span covers the whole title, from index 0 to its length, and the styled copy is
        // set back on the item because the title was read as plain text.
        spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        menuItem?.title = spannableTitle

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each page entry starts its activity and then finishes this one, so Status doesn't stay
        // beneath the new page; the Status entry starts a fresh instance, which reruns onCreate
        // and onResume and so resends their commands.
        return when (item.itemId) {
            // Finishing without starting anything returns to whatever activity lies below Status.
            R.id.menu_connexion -> {
                // Gére le clic sur "Connexion"
                finish()
                true
            }
            R.id.menu_status -> {
                val intent = Intent(this, Status::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_lock_management -> {
                val intent = Intent(this, lock_management::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_profil_management -> {
                val intent = Intent(this, Profile_Management::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_transmission_setup -> {
                val intent = Intent(this, Transmission_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_motion_setup -> {
                val intent = Intent(this, Motion_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_events_setup -> {
                val intent = Intent(this, Events_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_tap_setup -> {
                val intent = Intent(this, TAP_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_cable_management -> {
                val intent = Intent(this, cable_management::class.java)
                startActivity(intent)
                finish()
                true
            }


            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.status_page)
        deviceName= Helper_val.deviceName
        Helper_val.anti_reco=true

        // Initialiser le Toolbar personnalisé
        val toolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)
        //Change Icon Menu
        val menu_icon = ContextCompat.getDrawable(this, R.drawable.menu)
        toolbar.overflowIcon = menu_icon
        // Pads the toolbar's top by the status bar height, keeping the other paddings, so its
        // content sits below the bar; the insets are returned unchanged so other views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.setPadding(
                view.paddingLeft,
                statusBarHeight,
                view.paddingRight,
                view.paddingBottom
            )
            insets
        }
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView = findViewById<View>(R.id.main_page)
        // Returning true claims every touch on the root, so the detector receives the whole
        // gesture from ACTION_DOWN on, which it needs before it can report a fling.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        val textSn = findViewById<TextView>(R.id.status_sn)
        // Afficher le nom ddu device
        textSn.text = deviceName
        val PinCode_res = findViewById<EditText>(R.id.status_pin_code)
        val send_conf = findViewById<ImageButton>(R.id.send_conf)
        val info = findViewById<ImageButton>(R.id.info)

        info.setOnClickListener(){
            val dialogViewWrite: View = layoutInflater.inflate(R.layout.info_send, null)
            val dial = AlertDialog.Builder(this)
                .setTitle("Help")
                .setView(dialogViewWrite)
                .setPositiveButton("OK") { _, _ -> }
                .create()
            val window = dial.window
            // The popup background is set on the window before show() so the dialog appears with
            // it from the start.
            window!!.setBackgroundDrawableResource(R.drawable.popup_background)
            dial.show()
        }
        send_conf.setOnClickListener() {
            // Nothing happens unless the PIN has been edited since the last send or status reply;
            // the button is grayed at once to show the send is used up.
            if(enable_send){
                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                send_conf.setImageResource(R.drawable.send_button_gray)
                // Only exactly six characters are sent; with fewer, the toast is shown and, since
                // enable_send still drops to false, the user must edit the field again before a
                // retry.
                if(PinCode_res.text.length==6) {
                    // The command is a fixed prefix, the six PIN characters as typed and a fixed
                    // suffix; e.g. PIN 123456 gives 04027003123456 followed by the suffix.
                    var CMD="0402"
                    CMD += "7003"
                    CMD += (PinCode_res.text).toString()
                    CMD += "6E8C000000000004000000000000000000000004000000000000"
                    Helper.writeCMD(
                        CMD,
                        this@Status
                    )
                }
                else Toast.makeText(this, "PIN CODE invalid and not write, please make sure to enter 6 digits", Toast.LENGTH_LONG).show()
            enable_send = false
            }
        }
        // When the field is empty, touching it clears the placeholder so the cursor shows on a
        // blank field; returning false leaves the touch to the EditText for focus and cursor
        // handling.
        PinCode_res.setOnTouchListener { view, motionEvent ->
            if (PinCode_res.text.length == 0)
                PinCode_res.hint=""

            false

        }
        PinCode_res.filters = arrayOf(Helper.Companion.HexadecimalInputFilter(6))
        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            // Runs on every change, also on setText from the receiver, so the 8305 branch must
            // gray the button again after clearing the field. An empty field gets the six-star
            // placeholder back.
            override fun afterTextChanged(editable: Editable?) { //suppression du hint lorsque l'utilisateur modifie le pin code
                if (PinCode_res.text.length == 0)
                    PinCode_res.hint="******"
                else {
                    PinCode_res.hint = "" //On enleve le hint lorsque l'user change le pin code
                }
                send_conf.background = getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send= true
            }
        }
        PinCode_res.addTextChangedListener(textWatcher)

        val clear_evt_stat = findViewById<Button>(R.id.status_clear)
        clear_evt_stat.setOnClickListener(){
            Helper.writeCMD("3304018802FFFF",this@Status)
        }
        val disconnect = findViewById<Button>(R.id.status_disconnect)
        disconnect.setOnClickListener() {
            // The forced unwrap throws if Connect.bluetoothService is null; otherwise the service
            // is closed and this page finishes.
            Connect.bluetoothService!!.close()
            finish()
        }

    }
    // Fonction pour supprimer l’appairage d’un appareil
    fun unpairDevice(device: BluetoothDevice) {
        // removeBond is looked up by reflection on the device's runtime class and invoked with no
        // arguments; a missing method, denied access or a failure inside the call all end in the
        // catch, which only prints the trace and a message, so the caller gets no result either
        // way.
        try {
            val m = device.javaClass.getMethod("removeBond")
            m.invoke(device)
            println("Appairage supprimé avec succès")
        } catch (e: Exception) {
            e.printStackTrace()
            println("Échec de la suppression de l’appairage")
        }
    }

    /**
     * Only the DISCONNECTED and DATA_AVAILABLE actions are acted on by gattUpdateReceiver;
     * broadcasts with the other actions reach it and match no branch.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA")
        return intentFilter
    }
    /**
     * Runs each time the page returns to the foreground, so the commands below go out on every
     * resume, not only after creation.
     */
    override fun onResume() {
        super.onResume()
        // A null service makes the comparison false, so the page stays open; finish() doesn't
        // return early, so the receiver is still registered and the commands below still
        // scheduled.
        if (Connect.bluetoothService?.isConnected == false) {
            finish()
        }
        // Registered here and unregistered in onPause, so replies are only handled while the page
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            gattUpdateReceiver,
            makeGattUpdateIntentFilter()
        )
        if(Helper_val.need_rtc==true){
            // The RTC send is posted 250 ms after this first command so the two reach
            // Helper.writeCMD in that order.
            Handler().postDelayed({
                Helper.writeCMD("0305700303025F0188026E0C",this@Status)
            }, 250)
            Handler().postDelayed({
                Helper.writeCMD("11"+hexValue,this@Status)
            }, 500)
            // Clearing the flag here means later resumes take the else branch, even though the
            // posted sends only run afterwards.
            Helper_val.need_rtc=false
        }
        else{

        // Runs on the main thread; the 1.5 s delay is a suspension point, so cancelling job in
        // onPause before it ends drops the send.
        job = CoroutineScope(Dispatchers.Main).launch {
        delay(1500) // Attendre 1,5 seconde
            Helper.writeCMD("0305700303025F0188026E0C",this@Status)
}}
    }
    /**
     * Receives the broadcasts matched by makeGattUpdateIntentFilter; LocalBroadcastManager
     * delivers them on the main thread, so the views can be updated directly here.
     */
    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth","ACTION AVAILABLE")
                    // The reply arrives as a hex string in this extra; a missing extra is ignored.
                    val reponse=intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    if(reponse!=null){
                        Log.i("Reponse",reponse)
                        // Only the first four characters choose the branch, uppercased so that
                        // replies written in lowercase hex match the same cases.
                        val begin =reponse.take(4)
                            .uppercase()
                        when (begin) {
                            // '83050000 00 0000 FFFFFF FFFF 00 00 FFFF 0159 00 FFFF FFFF FFFF'
                            // 'd3050000 00 35BB EF98705D CDA4 00 00 008D 0000 00 FFFF FFFF FFFF' - ok
                            // '83050000 00 35BB 01987E37 CDA4 00 00 0096 019B 00 FFFF FFFF FFFF'
                            "8305" -> {
                                // Each 8305 reply resets the PIN field to empty with the
                                // placeholder and refreshes the user ID from Helper_val.
                                val PinCode_res = findViewById<EditText>(R.id.status_pin_code)
                                PinCode_res.hint = "******"
                                // setText fires afterTextChanged, which re-enables the send
                                // button; the steps at the end of this branch gray it again, so
                                // they must stay after this call.
                                PinCode_res.setText("")
                                val UserID = findViewById<TextView>(R.id.status_user_id)
                                UserID.setText(Helper_val.userID)
                                val Lorawan_dev = findViewById<TextView>(R.id.status_lorawan)
                                // Reads characters 18 to 21 as a 16-bit value and tests bit 14:
                                // e.g. 4000 gives Joined and 3FFF gives Unjoined. A reply shorter
                                // than 28 characters makes substring throw, and non-hex text makes
                                // parseInt throw.
                                var st: String = reponse.substring(18,22) // LORAWAN Status
                                var res: Int = Integer.parseInt(st,16)
                                var lorawan= (res shr 14) and 1
                                if(lorawan == 1)
                                    Lorawan_dev.setText("Joined")
                                else
                                    Lorawan_dev.setText("Unjoined")
                                val Battery = findViewById<TextView>(R.id.status_battery_level)
                                // Characters 26 and 27 hold one byte; e.g. 1B is 27, shown as 73%.
                                st = reponse.substring(26,28)
                                res = Integer.parseInt(st,16) // Capacity used; displayed as 100 - value
                                Battery.setText((100-res).toString() + "%")
                                // segment/tag_stat/tamp_cnt/battery/Shock_Th/capacity
                                // 'd300 ab139a80 35bb01987e37 c001 01 0001 1900 64 1b'
                                val T= reponse.takeLast(32)
                                // T is the last 32 characters of the reply, or all of it if
                                // shorter; its first four form the tag status word, where bit 8
                                // drives the seal text and bit 13 the tamper text. E.g. 2100 sets
                                // both, giving Default and Tamper Detected; 0000 gives OK twice.
                                st= T.take(4) // tag status
                                res = Integer.parseInt(st,16)
                                val default_mot = (res shr 8) and 1
                                val tamper = (res shr 13) and 1
                                val seal = findViewById<TextView>(R.id.status_seal)
                                if(default_mot == 1){
                                    seal.setText("Default")
                                }
                                else
                                    seal.setText("OK")
                                val tamp = findViewById<TextView>(R.id.status_tamper)
                                if(tamper == 1)
                                    tamp.text = "Tamper Detected"
                                else
                                    tamp.text = "OK"
                                // The last 24 characters of T are the last 24 of the reply;
                                // security is bit 2 of the byte at characters 10 and 11, so 04
                                // gives Enabled and FB gives Disabled.
                                val param_6E=T.takeLast(24)
                                st=param_6E.substring(10,12)
                                res= st.toInt(16)
                                var security= (res shr 2) and 1
                                val sec_stat = findViewById<TextView>(R.id.status_ble_security)
                                if(security==1) {
                                    sec_stat.text ="Enabled"
                                }
                                else {
                                    sec_stat.text ="Disabled"
                                }
                                // A fresh status leaves the shown PIN field empty, so the send
                                // button is grayed and disabled until the PIN is edited again.
                                var send_conf = findViewById<ImageButton>(R.id.send_conf)
                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                send_conf.setImageResource(R.drawable.send_button_gray)
                                enable_send= false

                            }
                            "8402" -> {
                            }
                            "B384" ->{
                                // The last four characters carry the outcome: 8800 shows the
                                // success dialog, 88FF the failure dialog, and any other value
                                // does nothing.
                                val cont = reponse.takeLast(4)
                                if(cont == "8800"){
                                    val dialogViewWrite: View = layoutInflater.inflate(R.layout.clear_ok, null)
                                    val dial = AlertDialog.Builder(this@Status)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { _, _ -> }
                                        .create()
                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                    // After a success the same command that onResume sends goes
                                    // out again.
                                    Helper.writeCMD("0305700303025F0188026E0C",this@Status)
                                }
                                else if( cont == "88FF"){
                                    val dialogViewWrite: View = layoutInflater.inflate(R.layout.clear_nok, null)
                                    val dial = AlertDialog.Builder(this@Status)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { _, _ -> }
                                        .create()
                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                }
                            }
                            "B4FF" ->{
                                // The command is sent and the button grayed 4 seconds after the
                                // reply arrives; B4FF and B5FF replies take this same path.
                                Handler().postDelayed({
                                    Helper.writeCMD("0303700303025F01",this@Status)
                                    var send_conf = findViewById<ImageButton>(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                }, 4000)

                            }
                            "B5FF" ->{
                                Handler().postDelayed({
                                    Helper.writeCMD("0303700303025F01",this@Status)
                                    var send_conf = findViewById<ImageButton>(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                }, 4000)

                            }


                        }
                    }
                }
            }
        }

    }
    /**
     * Undoes onResume: the receiver stops getting replies and a delayed send still waiting in the
     * coroutine is cancelled.
     */
    override fun onPause () {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        job?.cancel()
    }

    private fun getSecondsSince2010(): Long {
        // Calendar.getInstance gives the current local time, then every field down to milliseconds
        // is overwritten, leaving midnight of 1 January 2010 in the default time zone.
        val start2010 = Calendar.getInstance().apply {
            set(Calendar.YEAR, 2010)
            set(Calendar.MONTH, Calendar.JANUARY)
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val today = Calendar.getInstance()
        // The difference is in milliseconds; integer division by 1000 drops the fraction, so 1999
        // ms counts as 1 second.
        val secondsSince2010 = (today.timeInMillis - start2010.timeInMillis) / 1000

        return secondsSince2010
    }
    /**
     * Inner so its callbacks can reach the activity's swipe handlers.
     */
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A null start event counts as position 0, so the distance becomes the end coordinate
            // itself.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)
            // Only mostly horizontal flings act: e.g. dx 200, dy 50 is a right swipe, opening
            // cable_management; dx -30, dy 120 does nothing, yet true is still returned.
            if (abs(diffX) > abs(diffY)) {
                if (diffX > 0) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
            }
            return true
        }
    }

    private fun onSwipeLeft() {
        // Handle left swipe action here
        val intent = Intent(this, lock_management::class.java)
        startActivity(intent)
        // Called right after startActivity so the slide animations apply to this switch; the right
        // swipe uses the mirrored pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    private fun onSwipeRight() {
        // Handle right swipe action here
        val intent = Intent(this, cable_management::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
