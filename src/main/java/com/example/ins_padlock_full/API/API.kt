/*
 * Wraps calls to a remote account server in suspend functions that run on the IO dispatcher and
 * return a readable status string instead of throwing. Each call builds its URL from serverUrl,
 * sets the method, headers and 5-second timeouts, may write a JSON body, then picks the input or
 * error stream by status code, parses the body as JSON and maps it to a message. api_getUser
 * stores the token and expiry in Helper_val, and api_getUserRight and api_getUsername send that
 * token as a Bearer header, so connect logs in before fetching rights. Network and JSON failures
 * are turned into fixed messages by the catch blocks.
 */
package com.example.ins_padlock_full.API

import android.util.Log
import com.example.ins_padlock_full.helper.Helper_val
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class API {
    /**
     * Members here are called on the class itself; serverUrl is mutable and read at the start of
     * every call, so changing it redirects all later requests.
     */
    companion object {
        /** The account server every call goes to. */
        var serverUrl = "http://192.168.12.89:5000"

        /**
         * Registers an account. Only 201 Created counts as success; any other code reads the error
         * stream and expects a JSON object with an "error" field.
         */
        suspend fun api_postUser(username: String, password: String): String = withContext(Dispatchers.IO) {
            return@withContext try {
                val apiUrl = "$serverUrl/user"
                val urlObject = URL(apiUrl)

                val connection = urlObject.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                // Must be set before outputStream is requested, otherwise HttpURLConnection throws
                // a ProtocolException, which lands in the generic network error branch.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val postData = JSONObject()
                postData.put("username", username)
                postData.put("password", password)
                try {
                    // The body is written and the stream closed before responseCode is read,
                    // because reading the code is what completes the exchange.
                    connection.outputStream.use { os ->
                        val input = postData.toString().toByteArray()
                        os.write(input, 0, input.size)
                    }

                    val responseCode = connection.responseCode
                    val responseStream = if (responseCode == HttpURLConnection.HTTP_CREATED) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                    // errorStream can be null when the server sends no body; the empty string then
                    // makes JSONObject throw, giving the "could not be read" message.
                    val response = responseStream?.bufferedReader()?.use { it.readText() } ?: ""
                    return@withContext if (responseCode == HttpURLConnection.HTTP_CREATED) {
                        // The created reply must still be valid JSON, otherwise the JSONException
                        // replaces the success message with the read error.
                        Log.w("Post User", JSONObject(response).toString())
                        "Account created, please contact a supervisor to acquire rights"
                    } else {
                        val responseJson = JSONObject(response)
                        "Error: ${connection.responseCode} / ${responseJson.getString("error")}"
                    }
                } finally {
                    // Runs on every exit from the inner try, including the early returns and any
                    // exception on the way to the outer catches.
                    connection.disconnect()
                }
            } catch (e: IOException) {
                // UnknownHostException and SocketTimeoutException are IOException subclasses, so
                // they are sorted here; anything else, such as a refused connection, falls to the
                // generic message with the exception text.
                when (e) {
                    is UnknownHostException -> "API inaccessible: server offline"
                    is SocketTimeoutException -> "Timeout: the server does not respond"
                    else -> "Network error : ${e.message}"
                }
            } catch (e: JSONException) {
                "Error: the server's reply could not be read"
            }
        }
        /**
         * Logs in with credentials URL-encoded into the query, so "a&b" is sent as "a%26b" and
         * cannot split the parameters. Returns exactly "OK" only on 200 with success true, which
         * is the value connect checks for.
         */
        suspend fun api_getUser(user: String, password: String): String = withContext(Dispatchers.IO){
            return@withContext try {
                val apiUrl = "$serverUrl/user?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
                val urlObject = URL(apiUrl)

                val connection = urlObject.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                try {
                    val responseCode = connection.responseCode
                    val responseStream = if (responseCode == HttpURLConnection.HTTP_OK) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                    val response = responseStream?.bufferedReader()?.use { it.readText() } ?: ""
                    val responseJson = JSONObject(response)

                    return@withContext if (responseCode == HttpURLConnection.HTTP_OK) {
                        // A 200 reply with success false returns an error message and leaves any
                        // existing token untouched.
                        if(responseJson.getBoolean("success")){
                            Helper_val.token = responseJson.getString("token")
                            Helper_val.token_exp = responseJson.getString("exp")
                            "OK"
                        } else "Error: ${connection.responseCode} / ${responseJson.getString("error")}"
                    } else {
                        // Only a non-200 reply that carries success false clears the token; if
                        // "success" is missing, getBoolean throws and the token is kept.
                        if(!responseJson.getBoolean("success")){
                            Helper_val.token = ""
                        }
                        "Error: ${connection.responseCode} / ${responseJson.getString("error")}"
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                when (e) {
                    is UnknownHostException -> "API inaccessible: server offline"
                    is SocketTimeoutException -> "Timeout: the server does not respond"
                    else -> "Network error : ${e.message}"
                }
            } catch (e: JSONException) {
                "Error: the server's reply could not be read"
            }

        }

        /**
         * Needs the token from api_getUser. Merges the listed devices into Helper_val.padlockList
         * without clearing it first, so entries from earlier calls remain.
         */
        suspend fun api_getUserRight(): String = withContext(Dispatchers.IO){
            return@withContext try {
                val apiUrl = "$serverUrl/user/rights"
                val urlObject = URL(apiUrl)

                val connection = urlObject.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                connection.setRequestProperty("Authorization", "Bearer ${Helper_val.token}")
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                try {
                    val responseCode = connection.responseCode
                    val responseStream = if (responseCode == HttpURLConnection.HTTP_OK) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                    val response = responseStream?.bufferedReader()?.use { it.readText() } ?: ""
                    val responseJson = JSONObject(response)

                    // Any 200 reply returns "Rights recovered", even when success is false, in
                    // which case neither the list nor userID changes.
                    return@withContext if (responseCode == HttpURLConnection.HTTP_OK) {
                        if(responseJson.getBoolean("success")){
                            Log.w("ANSWER", responseJson.toString())
                            val devices_right_array = responseJson.getJSONObject("infos").getJSONArray("devices")
                            for (i in 0 until devices_right_array.length()){
                                val serialnumber_rcv = devices_right_array.getJSONObject(i).getString("device_sn")
                                val rights_rcv = devices_right_array.getJSONObject(i).getString("rights_type")
                                // Merge rules by rights type: "action" is always appended, even
                                // for a known serial; "supervisor" overwrites a known serial or is
                                // appended; other unknown types are ignored. Example: list holds
                                // (A, action); a supervisor entry for A turns it into (A,
                                // supervisor); a later groupe entry for A changes nothing.
                                when (rights_rcv) {
                                    "action" -> {Helper_val.padlockList.add(
                                        Helper_val.padlockRight(serialnumber_rcv, rights_rcv)
                                    )}
                                    "supervisor" -> { if(!Helper_val.padlockList.any { it.sn == serialnumber_rcv }){Helper_val.padlockList.add(
                                        Helper_val.padlockRight(serialnumber_rcv, rights_rcv)
                                    )}
                                    else{
                                        // any() has just matched, so the index is found; only the
                                        // first entry with this serial is replaced, and later
                                        // entries with the same serial keep their old rights.
                                        val index = Helper_val.padlockList.indexOfFirst { it.sn == serialnumber_rcv }
                                        if (index != -1) {
                                            Helper_val.padlockList[index] = Helper_val.padlockRight(serialnumber_rcv, rights_rcv)
                                        }
                                    } }
                                    // group rights are stored as action rights unless the padlock is already known
                                    "groupe" -> { if(!Helper_val.padlockList.any { it.sn == serialnumber_rcv }){Helper_val.padlockList.add(
                                        Helper_val.padlockRight(serialnumber_rcv, "action")
                                    )} }
                                    else -> {}
                                }
                            }
                            // Read after the loop, so a reply without "user_id" throws once the
                            // list has already been changed, and the caller gets the read error
                            // while the new entries stay.
                            Helper_val.userID = responseJson.getJSONObject("infos").getString("user_id")
                            Log.w("HELPER_VAL", Helper_val.padlockList.toString())
                        }
                        "Rights recovered"
                    } else {
                        "Error: ${connection.responseCode} / ${responseJson.getString("error")}"
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                when (e) {
                    is UnknownHostException -> "API inaccessible: server offline"
                    is SocketTimeoutException -> "Timeout: the server does not respond"
                    else -> "Network error : ${e.message}"
                }
            } catch (e: JSONException) {
                "Error: the server's reply could not be read"
            }
        }

        /**
         * Fetches rights only when login returned exactly "OK"; otherwise login's message is
         * passed back unchanged.
         */
        suspend fun connect(username: String, password: String): String {
            val ret = api_getUser(username, password)
            Log.e("ERROR", ret)
            if(ret != "OK"){return ret}
            else{return api_getUserRight()}
        }

        /**
         * Posts a list of user IDs and returns the usernames joined with " / ". A 200 reply with
         * success false yields an empty string, not an error message.
         */
        suspend fun api_getUsername(userIDs: MutableList<String>): String = withContext(Dispatchers.IO){
            return@withContext try {
                val apiUrl = "$serverUrl/username"
                val urlObject = URL(apiUrl)

                val connection = urlObject.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer ${Helper_val.token}")
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.doOutput = true

                val postData = JSONObject()
                // The empty array is created first and then filled in place, so an empty list
                // still sends {"userIDs":[]}.
                postData.put("userIDs", JSONArray())

                var i = 0
                while(i < userIDs.size){
                    postData.getJSONArray("userIDs").put(userIDs[i])
                    i++
                }
                Log.e("DEBUG", postData.toString())
                try {
                    connection.outputStream.use { os ->
                        val input = postData.toString().toByteArray()
                        os.write(input, 0, input.size)
                    }

                    val responseCode = connection.responseCode
                    val responseStream = if (responseCode == HttpURLConnection.HTTP_OK) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                    val response = responseStream?.bufferedReader()?.use { it.readText() } ?: ""
                    val responseJson = JSONObject(response)
                    var usernames = ""

                    return@withContext if (responseCode == HttpURLConnection.HTTP_OK) {
                        if(responseJson.getBoolean("success")){

                            val array = responseJson.getJSONArray("usernames")
                            var i = 0
                            while(i < array.length()){
                                // get(i).toString() also accepts non-string entries such as
                                // numbers. Example: ["ann","bob"] builds "ann / bob / ".
                                usernames += array.get(i).toString() + " / "
                                i++
                            }
                            // Drops the trailing separator, turning "ann / bob / " into "ann /
                            // bob"; with no usernames the string stays empty.
                            usernames = usernames.dropLast(3)
                        }
                        usernames
                    } else {
                        "Error: ${connection.responseCode} / ${responseJson.getString("error")}"
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                when (e) {
                    is UnknownHostException -> "API inaccessible: server offline"
                    is SocketTimeoutException -> "Timeout: the server does not respond"
                    else -> "Network error : ${e.message}"
                }
            } catch (e: JSONException) {
                "Error: the server's reply could not be read"
            }
        }
    }
}
