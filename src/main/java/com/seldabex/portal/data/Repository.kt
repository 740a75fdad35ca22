/*
 * Acts as the data source for the portal's screens. Each public suspend method either calls a
 * server endpoint through NetworkClient or answers from a local SQLite database opened through
 * DatabaseHelper, and returns a JSONObject whose "status" field is "success" or "error". The
 * branch is chosen by currentMode, whose getter returns ONLINE. On that path a successful server
 * response is also written into the matching SQLite tables, so the local branch has data to read.
 * Login state lives in SharedPreferences: login writes it and logout clears it. The session cookie
 * is copied between preferences and NetworkClient at construction, login and logout. Writers that
 * touch several rows run inside one database transaction.
 */
package com.seldabex.portal.data

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no cached copy of its own. Every logged-in field reads SharedPreferences on each access,
 * so two Repository instances built on the same Context see the same state.
 */
class Repository(private val context: Context) {

    /**
     * Shared by every local read and cache write below; the Repository never closes it.
     */
    private val dbHelper = DatabaseHelper(context)
    /**
     * Private preferences file that holds the server URL, the session cookie and the logged-in
     * user fields, under the keys in the companion object.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Preference keys. Renaming any of them makes earlier saved values unreachable, which reads
     * back as logged out and restores the default server URL.
     */
    companion object {
        private const val PREFS_NAME = "SMGPrefs"
        private const val KEY_APP_MODE = "app_mode"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_SESSION_COOKIE = "session_cookie"
        
        private const val KEY_USER_ID = "logged_user_id"
        private const val KEY_USER_ROLE = "logged_user_role"
        private const val KEY_USER_NAME = "logged_username"
        private const val KEY_USER_PHONE = "logged_user_phone"
        private const val KEY_USER_FULLNAME = "logged_user_fullname"
        private const val KEY_STUDENT_ID = "logged_student_id"
    }

    /**
     * Runs after dbHelper and prefs are set, because property initialisers and init blocks execute
     * in declaration order. Moving this block above prefs would make the serverUrl getter read an
     * uninitialised field.
     */
    init {
        // Initialize NetworkClient with stored settings
        NetworkClient.serverUrl = serverUrl
        // Restores the cookie saved by the last online login so requests can reuse that session
        // after a restart. It is null when no one has logged in or after logout.
        NetworkClient.sessionId = prefs.getString(KEY_SESSION_COOKIE, null)
    }

    // -- App Settings & Auth State --

    var currentMode: AppMode
        get() {
            // Always ONLINE; the stored mode is ignored
            return AppMode.ONLINE
        }
        set(value) {
            // The assigned value is ignored and "ONLINE" is always written, so setting the mode
            // never changes what the getter returns.
            prefs.edit().putString(KEY_APP_MODE, "ONLINE").apply()
        }

    /**
     * Read fresh from preferences on every access. The setter also pushes the value into
     * NetworkClient so later requests use it without rebuilding the Repository.
     */
    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, "https://192.168.0.107:8000") ?: "https://192.168.0.107:8000"
        set(value) {
            prefs.edit().putString(KEY_SERVER_URL, value).apply()
            // Without this line a new URL would only take effect at the next Repository
            // construction, through the init block.
            NetworkClient.serverUrl = value
        }

    /**
     * -1 is the not-logged-in value tested by isLoggedIn. The setters are private, so only login
     * and logout change the identity fields.
     */
    var loggedUserId: Int
        get() = prefs.getInt(KEY_USER_ID, -1)
        /**
         * apply() writes to disk asynchronously, but the in-memory preferences hold the new value
         * at once, so an immediate read returns it.
         */
        private set(value) = prefs.edit().putInt(KEY_USER_ID, value).apply()

    var loggedUserRole: String
        get() = prefs.getString(KEY_USER_ROLE, "") ?: ""
        private set(value) = prefs.edit().putString(KEY_USER_ROLE, value).apply()

    var loggedUsername: String
        get() = prefs.getString(KEY_USER_NAME, "") ?: ""
        private set(value) = prefs.edit().putString(KEY_USER_NAME, value).apply()

    var loggedUserPhone: String
        get() = prefs.getString(KEY_USER_PHONE, "") ?: ""
        private set(value) = prefs.edit().putString(KEY_USER_PHONE, value).apply()

    var loggedUserFullname: String
        get() = prefs.getString(KEY_USER_FULLNAME, "") ?: ""
        private set(value) = prefs.edit().putString(KEY_USER_FULLNAME, value).apply()

    /**
     * Null is stored as -1 because SharedPreferences cannot hold a null Int. A real student id of
     * -1 would therefore read back as null.
     */
    var loggedStudentId: Int?
        get() {
            val id = prefs.getInt(KEY_STUDENT_ID, -1)
            return if (id == -1) null else id
        }
        private set(value) {
            prefs.edit().putInt(KEY_STUDENT_ID, value ?: -1).apply()
        }

    /**
     * Depends only on the stored user id; the session cookie plays no part in this check.
     */
    val isLoggedIn: Boolean
        get() = loggedUserId != -1

    /**
     * Resets every identity field to the value its getter treats as empty (-1, "" and -1 for
     * null). It then drops the session both from preferences and from NetworkClient, so the next
     * init has nothing to restore.
     */
    fun logout() {
        loggedUserId = -1
        loggedUserRole = ""
        loggedUsername = ""
        loggedUserPhone = ""
        loggedUserFullname = ""
        loggedStudentId = null
        prefs.edit().remove(KEY_SESSION_COOKIE).apply()
        NetworkClient.clearSession()
    }

    // PINs are kept on the device only as "salt:hash" (PBKDF2), never in plain text.
    private fun hashPin(pin: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        // With no salt argument, 16 fresh random bytes are drawn, so two hashes of the same PIN
        // differ. pinMatches passes the stored salt instead to reproduce the same output. PBKDF2
        // with HMAC-SHA1 runs 10,000 iterations and yields a 256-bit (32-byte) key.
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 10_000, 256)).encoded
        // Output is Base64(salt) + ":" + Base64(hash), with NO_WRAP so no newline enters the
        // string. 16 salt bytes encode to 24 characters and 32 hash bytes to 44, giving a
        // 69-character value.
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    private fun pinMatches(pin: String, stored: String): Boolean {
        // Everything before the first colon is taken as the salt. Base64 never emits a colon, so
        // the split point is unambiguous.
        val salt = Base64.decode(stored.substringBefore(':'), Base64.NO_WRAP)
        // Re-hashes the candidate PIN with the stored salt and compares the full "salt:hash"
        // strings as bytes. MessageDigest.isEqual examines the whole arrays rather than stopping
        // at the first differing byte, and arrays of different length compare unequal.
        return MessageDigest.isEqual(hashPin(pin, salt).toByteArray(), stored.toByteArray())
    }

    // -- Captcha Generator --

    suspend fun getCaptcha(): String {
        // The server code is used only when the response status is "success". Any other response
        // falls through to a local code, a random four-digit number from 1000 to 9999 inclusive.
        if (currentMode == AppMode.ONLINE) {
            val res = NetworkClient.makeGetRequest("get_captcha")
            if (res.optString("status") == "success") {
                return res.optString("code")
            }
        }
        // Local fallback
        return (1000..9999).random().toString()
    }

    // -- Authentication --

    suspend fun login(phone: String, pin: String, captcha: String): JSONObject {
        // The local branch checks the PIN against the salted hash cached in the users table. The
        // remote branch sends phone, PIN and captcha to the server. On success it stores the
        // identity, caches the credential and syncs data, then returns the server's JSON
        // unchanged.
        if (currentMode != AppMode.ONLINE) {
            // Local authentication
            val db = dbHelper.readableDatabase
            // The raw input is kept in phone and also tried as-is in the query below, so both the
            // typed form and the normalised form can match.
            var normalizedPhone: String = phone
            // Normalize phone number if it's numeric: strip leading zeros, prefix "92" to 10-digit numbers.
            if (phone.all { it.isDigit() }) {
                val norm = phone.trimStart('0')
                // Example: "0001234567890" trims to "1234567890", which has 10 digits and becomes
                // "921234567890". Input that is not all digits, such as a username, is left
                // unchanged. An empty string passes all() and stays empty.
                normalizedPhone = if (norm.length == 10) "92$norm" else norm
            }

            // These hold the first matching user row and keep their empty values when neither
            // lookup finds one.
            var success = false
            var userId = -1
            var role = ""
            var userPhone = ""
            var username = ""
            var storedPin = ""

            // Try checking phone in users table
            val cursor = db.rawQuery(
                "SELECT * FROM users WHERE phone = ? OR phone = ? OR username = ?",
                arrayOf(phone, normalizedPhone, phone)
            )
            // Only the first row is used when several users match the phone or username; which one
            // comes first is the order SQLite returns.
            if (cursor.moveToFirst()) {
                success = true
                userId = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
                storedPin = cursor.getString(cursor.getColumnIndexOrThrow("password"))
                role = cursor.getString(cursor.getColumnIndexOrThrow("role"))
                username = cursor.getString(cursor.getColumnIndexOrThrow("username"))
                userPhone = cursor.getString(cursor.getColumnIndexOrThrow("phone"))
            }
            cursor.close()

            // Fallback lookup: the input is treated as a student roll or GR number, and
            // students.user_id leads to the users row. The raw input is used here, not the
            // normalised phone.
            if (!success) {
                // Try searching by student roll/gr number
                val sCursor = db.rawQuery(
                    "SELECT user_id FROM students WHERE roll_no = ? OR gr_no = ?",
                    arrayOf(phone, phone)
                )
                if (sCursor.moveToFirst()) {
                    val uid = sCursor.getInt(sCursor.getColumnIndexOrThrow("user_id"))
                    // Closed here before uCursor is opened, and in the else branch otherwise, so
                    // sCursor is closed on both paths.
                    sCursor.close()
                    // If the student exists but its users row does not, success stays false and
                    // login fails.
                    val uCursor = db.rawQuery("SELECT * FROM users WHERE id = ?", arrayOf(uid.toString()))
                    if (uCursor.moveToFirst()) {
                        success = true
                        userId = uCursor.getInt(uCursor.getColumnIndexOrThrow("id"))
                        storedPin = uCursor.getString(uCursor.getColumnIndexOrThrow("password"))
                        role = uCursor.getString(uCursor.getColumnIndexOrThrow("role"))
                        username = uCursor.getString(uCursor.getColumnIndexOrThrow("username"))
                        userPhone = uCursor.getString(uCursor.getColumnIndexOrThrow("phone"))
                    }
                    uCursor.close()
                } else {
                    sCursor.close()
                }
            }

            // An unknown user and a wrong PIN produce the same error response below, so the caller
            // cannot tell which check failed.
            if (success && pinMatches(pin, storedPin)) {
                // Get student/teacher details
                var fullName = ""
                var studentId: Int? = null
                // The full name comes from the role's own table. Students also supply the student
                // id, teachers supply only the name, and any other role string, including an empty
                // one, is labelled "Administrator".
                if (role == "student") {
                    val stuCur = db.rawQuery("SELECT id, full_name FROM students WHERE user_id = ?", arrayOf(userId.toString()))
                    if (stuCur.moveToFirst()) {
                        studentId = stuCur.getInt(stuCur.getColumnIndexOrThrow("id"))
                        fullName = stuCur.getString(stuCur.getColumnIndexOrThrow("full_name"))
                    }
                    stuCur.close()
                } else if (role == "teacher") {
                    val tuCur = db.rawQuery("SELECT full_name FROM teachers WHERE user_id = ?", arrayOf(userId.toString()))
                    if (tuCur.moveToFirst()) {
                        fullName = tuCur.getString(tuCur.getColumnIndexOrThrow("full_name"))
                    }
                    tuCur.close()
                } else {
                    fullName = "Administrator"
                }

                // Store logged-in user in preferences
                loggedUserId = userId
                // These assignments go through the private setters, so offline login leaves the
                // same preference state as online login, except that no session cookie is saved.
                loggedUserRole = role
                loggedUsername = username
                loggedUserPhone = userPhone
                loggedUserFullname = fullName
                loggedStudentId = studentId

                val res = JSONObject()
                res.put("status", "success")
                res.put("message", "Offline Login Successful")
                res.put("user_id", userId)
                res.put("role", role)
                res.put("username", username)
                res.put("phone", userPhone)
                res.put("full_name", fullName)
                // put with a Kotlin null would remove the key. JSONObject.NULL keeps student_id
                // present in every success response.
                res.put("student_id", studentId ?: JSONObject.NULL)
                return res
            } else {
                val res = JSONObject()
                res.put("status", "error")
                res.put("message", "Invalid credentials. Please verify your PIN.")
                return res
            }
        } else {
            // Remote authentication
            val params = mapOf(
                "phone" to phone,
                "pin" to pin,
                "captcha" to captcha
            )
            // The server's JSON is returned to the caller as-is in every case; the local side
            // effects below happen only when its status is "success".
            val res = NetworkClient.makePostRequest("login", params)
            if (res.optString("status") == "success") {
                // A missing user_id yields -1, which leaves isLoggedIn false even though status is
                // "success".
                loggedUserId = res.optInt("user_id", -1)
                loggedUserRole = res.optString("role")
                loggedUsername = res.optString("username")
                loggedUserPhone = res.optString("phone")
                loggedUserFullname = res.optString("full_name")
                // opt returns null for a missing key and JSONObject.NULL for an explicit JSON
                // null. Both map to no student id, which is stored as -1.
                loggedStudentId = if (res.opt("student_id") != null && res.opt("student_id") != JSONObject.NULL) {
                    res.optInt("student_id")
                } else {
                    null
                }

                // Store credentials locally so offline login can work next time
                try {
                    // CONFLICT_REPLACE deletes any existing row that clashes on a unique
                    // constraint before inserting, so repeat logins refresh the cached row instead
                    // of failing. Only the salted hash from hashPin is written to the password
                    // column.
                    val db = dbHelper.writableDatabase
                    val values = ContentValues().apply {
                        put("id", loggedUserId)
                        put("username", loggedUsername)
                        put("password", hashPin(pin)) // Only a salted hash of the verified PIN
                        put("phone", loggedUserPhone)
                        put("role", loggedUserRole)
                    }
                    db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                } catch (e: Exception) {
                    Log.e("Repository", "Failed to cache user credentials locally", e)
                }

                // Read after makePostRequest returns, so it holds whatever session NetworkClient
                // kept from the login response. The init block restores it on the next start.
                prefs.edit().putString(KEY_SESSION_COOKIE, NetworkClient.sessionId).apply()
                
                // Load initial datasets into SQLite for future offline capabilities
                syncInitialData()
            }
            // Returned only after syncInitialData finishes, so a successful login waits for its
            // four fetches. Sync errors are caught inside that method and never change this
            // result.
            return res
        }
    }

    // -- Dashboard / Statistics --

    suspend fun getDashboardStats(): JSONObject {
        // The server is tried first here, and its response is returned only on "success". Any
        // other status falls through to figures computed from the local tables.
        if (currentMode == AppMode.ONLINE) {
            val res = NetworkClient.makeGetRequest("load_dashboard_stats")
            if (res.optString("status") == "success") {
                return res
            }
        }
        // Compile statistics from offline database
        return withContext(Dispatchers.IO) {
            // Runs on Dispatchers.IO. Any exception in the queries below becomes an error JSON
            // instead of propagating.
            val db = dbHelper.readableDatabase
            try {
                // Count approved students
                val stuCount = db.compileStatement("SELECT COUNT(*) FROM students WHERE status='approved'").use { it.simpleQueryForLong() }
                
                // Sum collected & pending fees
                var collectedFees = 0.0
                // Pending is each challan's total (tuition + exam + admission + late + arrears −
                // discount) minus amount_paid, summed over all rows. Example: 5000 + 500 + 0 + 100
                // + 0 − 600 = 5000, and with 3000 paid that row adds 2000 to pending.
                var pendingFees = 0.0
                val feesCursor = db.rawQuery(
                    "SELECT SUM(amount_paid) as collected, SUM((tuition_fee + exam_fee + admission_fee + late_fee + arrears - discount) - amount_paid) as pending FROM fees",
                    null
                )
                if (feesCursor.moveToFirst()) {
                    collectedFees = feesCursor.getDouble(feesCursor.getColumnIndexOrThrow("collected"))
                    pendingFees = feesCursor.getDouble(feesCursor.getColumnIndexOrThrow("pending"))
                }
                feesCursor.close()

                // Compute attendance rate for today or latest day
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
                // today is yyyy-MM-dd in the device's default locale and time zone. This matches
                // the format saveAttendanceToLocal writes, which the equality test depends on.
                val todayTotal = db.compileStatement("SELECT COUNT(*) FROM attendance WHERE date = '$today'").use { it.simpleQueryForLong() }
                // The rate is the truncated percentage of "Present" rows: 18 present out of 24
                // gives 75, and 2 of 3 gives 66 because toInt drops the fraction.
                val attendanceRate = if (todayTotal > 0) {
                    val pCount = db.compileStatement("SELECT COUNT(*) FROM attendance WHERE date = '$today' AND status = 'Present'").use { it.simpleQueryForLong() }
                    ((pCount.toDouble() / todayTotal.toDouble()) * 100).toInt()
                } else {
                    // Check last recorded day
                    val lastCurs = db.rawQuery("SELECT date FROM attendance ORDER BY date DESC LIMIT 1", null)
                    // With no rows for today, the latest recorded date is used instead. If the
                    // attendance table is empty, the rate stays at 100.
                    var calcRate = 100
                    // ORDER BY date DESC finds the newest day because yyyy-MM-dd strings sort in
                    // calendar order.
                    if (lastCurs.moveToFirst()) {
                        val lastDate = lastCurs.getString(0)
                        val lastDayTotal = db.compileStatement("SELECT COUNT(*) FROM attendance WHERE date = '$lastDate'").use { it.simpleQueryForLong() }
                        if (lastDayTotal > 0) {
                            val lpCount = db.compileStatement("SELECT COUNT(*) FROM attendance WHERE date = '$lastDate' AND status = 'Present'").use { it.simpleQueryForLong() }
                            calcRate = ((lpCount.toDouble() / lastDayTotal.toDouble()) * 100).toInt()
                        }
                    }
                    lastCurs.close()
                    calcRate
                }

                // Fetch Subject-wise performance
                val subjectArray = JSONArray()
                // Averages each row's ratio rather than dividing total marks by total maximum.
                // Example: 40/50 and 45/100 give (0.8 + 0.45) / 2 × 100 = 62.5. Rows with
                // max_marks 0 are skipped so nothing divides by zero, and only the six highest
                // subjects are kept.
                val gradesCursor = db.rawQuery(
                    "SELECT subject, AVG(marks_obtained / max_marks) * 100 as avg_pct FROM grades WHERE max_marks > 0 GROUP BY subject ORDER BY avg_pct DESC LIMIT 6",
                    null
                )
                while (gradesCursor.moveToNext()) {
                    val obj = JSONObject()
                    obj.put("subject", gradesCursor.getString(gradesCursor.getColumnIndexOrThrow("subject")))
                    obj.put("avg_pct", gradesCursor.getDouble(gradesCursor.getColumnIndexOrThrow("avg_pct")))
                    subjectArray.put(obj)
                }
                gradesCursor.close()

                // The local result is built as status plus a stats object and a subject_stats
                // array.
                val finalRes = JSONObject()
                finalRes.put("status", "success")
                val statsObj = JSONObject()
                statsObj.put("total_students", stuCount.toInt())
                statsObj.put("collected_fees", collectedFees)
                statsObj.put("pending_fees", pendingFees)
                statsObj.put("attendance_rate", attendanceRate)
                finalRes.put("stats", statsObj)
                finalRes.put("subject_stats", subjectArray)
                finalRes
            } catch (e: Exception) {
                val err = JSONObject()
                err.put("status", "error")
                err.put("message", "Local calculation error: ${e.localizedMessage}")
                err
            }
        }
    }

    // -- Students Directory --

    suspend fun getStudents(className: String = "", section: String = "", searchQuery: String = ""): JSONObject {
        // Offline, only approved students are listed, ordered by roll_no. Online, the filters are
        // sent as class, sec and search, and the returned students are cached.
        if (currentMode != AppMode.ONLINE) {
            return withContext(Dispatchers.IO) {
                val db = dbHelper.readableDatabase
                try {
                    var query = "SELECT * FROM students WHERE status='approved'"
                    val params = mutableListOf<String>()

                    // Each non-empty filter adds one AND clause and its bound value in the same
                    // order, so placeholders and params stay aligned; an empty string means no
                    // filter.
                    if (className.isNotEmpty()) {
                        query += " AND class_name = ?"
                        params.add(className)
                    }
                    if (section.isNotEmpty()) {
                        query += " AND section = ?"
                        params.add(section)
                    }
                    if (searchQuery.isNotEmpty()) {
                        query += " AND (full_name LIKE ? OR roll_no LIKE ? OR gr_no LIKE ?)"
                        // The term is wrapped in % on both sides for a substring match and bound
                        // three times, once per column. SQLite's LIKE ignores case only for ASCII
                        // letters.
                        params.add("%$searchQuery%")
                        params.add("%$searchQuery%")
                        params.add("%$searchQuery%")
                    }
                    query += " ORDER BY roll_no ASC"

                    // An empty params array binds nothing, which is valid when no filter was
                    // given.
                    val cursor = db.rawQuery(query, params.toTypedArray())
                    val arr = JSONArray()
                    while (cursor.moveToNext()) {
                        val obj = JSONObject()
                        obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")))
                        obj.put("user_id", cursor.getInt(cursor.getColumnIndexOrThrow("user_id")))
                        obj.put("full_name", cursor.getString(cursor.getColumnIndexOrThrow("full_name")))
                        obj.put("roll_no", cursor.getString(cursor.getColumnIndexOrThrow("roll_no")))
                        obj.put("father_name", cursor.getString(cursor.getColumnIndexOrThrow("father_name")))
                        obj.put("class_name", cursor.getString(cursor.getColumnIndexOrThrow("class_name")))
                        obj.put("section", cursor.getString(cursor.getColumnIndexOrThrow("section")))
                        obj.put("gr_no", cursor.getString(cursor.getColumnIndexOrThrow("gr_no")))
                        obj.put("photo_url", cursor.getString(cursor.getColumnIndexOrThrow("photo_url")))
                        obj.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")))
                        obj.put("father_cnic", cursor.getString(cursor.getColumnIndexOrThrow("father_cnic")))
                        obj.put("dob", cursor.getString(cursor.getColumnIndexOrThrow("dob")))
                        obj.put("address", cursor.getString(cursor.getColumnIndexOrThrow("address")))
                        arr.put(obj)
                    }
                    cursor.close()

                    val res = JSONObject()
                    res.put("status", "success")
                    res.put("students", arr)
                    res
                } catch (e: Exception) {
                    val err = JSONObject()
                    err.put("status", "error")
                    err.put("message", "Local query error: ${e.localizedMessage}")
                    err
                }
            }
        } else {
            val params = mutableMapOf<String, String>()
            if (className.isNotEmpty()) params["class"] = className
            if (section.isNotEmpty()) params["sec"] = section
            if (searchQuery.isNotEmpty()) params["search"] = searchQuery

            val res = NetworkClient.makeGetRequest("load_students", params)
            if (res.optString("status") == "success") {
                // A success response without a students array caches nothing rather than failing.
                val studentsJson = res.optJSONArray("students") ?: JSONArray()
                saveStudentsToLocal(studentsJson)
            }
            return res
        }
    }

    /**
     * Upserts each student by id inside one transaction. CONFLICT_REPLACE rewrites the whole row,
     * so a field missing from the JSON is stored as "" (optString) or 0 (optInt) instead of
     * keeping the old value. Students absent from arr stay untouched, and any exception rolls back
     * the whole batch and is only logged.
     */
    private fun saveStudentsToLocal(arr: JSONArray) {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // A missing id reads as 0, so several such entries all target id 0 and replace one
                // another.
                val sid = obj.optInt("id")
                val values = ContentValues().apply {
                    put("id", sid)
                    put("user_id", obj.optInt("user_id"))
                    put("full_name", obj.optString("full_name"))
                    put("roll_no", obj.optString("roll_no"))
                    put("father_name", obj.optString("father_name"))
                    put("class_name", obj.optString("class_name"))
                    put("section", obj.optString("section"))
                    put("gr_no", obj.optString("gr_no"))
                    put("photo_url", obj.optString("photo_url"))
                    put("status", obj.optString("status"))
                    put("father_cnic", obj.optString("father_cnic"))
                    put("dob", obj.optString("dob"))
                    put("address", obj.optString("address"))
                }
                db.insertWithOnConflict("students", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Marks the transaction for commit. If an exception skips this line, endTransaction in
            // finally rolls back every insert from this call.
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e("Repository", "Failed to cache students", e)
        } finally {
            db.endTransaction()
        }
    }

    // -- Student Full Data & History --

    suspend fun getStudentHistory(studentId: Int): JSONObject {
        // Offline, history is assembled from the attendance, grades, fees and students tables.
        // Online, the server's history is returned and, on success, overwrites this student's
        // cached grades and fees.
        if (currentMode != AppMode.ONLINE) {
            return withContext(Dispatchers.IO) {
                val db = dbHelper.readableDatabase
                // The three counts match 'Present', 'Absent' and 'Leave' exactly, so any other
                // status string is counted in none of them.
                try {
                    // Get attendance summary
                    val pCount = db.compileStatement("SELECT COUNT(*) FROM attendance WHERE student_id = $studentId AND status = 'Present'").use { it.simpleQueryForLong() }
                    val aCount = db.compileStatement("SELECT COUNT(*) FROM attendance WHERE student_id = $studentId AND status = 'Absent'").use { it.simpleQueryForLong() }
                    val lCount = db.compileStatement("SELECT COUNT(*) FROM attendance WHERE student_id = $studentId AND status = 'Leave'").use { it.simpleQueryForLong() }

                    // Get grades history
                    val gradesArr = JSONArray()
                    val gCursor = db.rawQuery("SELECT subject, exam_type, marks_obtained, max_marks, remarks, date_published FROM grades WHERE student_id = ? ORDER BY date_published DESC", arrayOf(studentId.toString()))
                    while (gCursor.moveToNext()) {
                        val obj = JSONObject()
                        obj.put("subject", gCursor.getString(gCursor.getColumnIndexOrThrow("subject")))
                        obj.put("exam_type", gCursor.getString(gCursor.getColumnIndexOrThrow("exam_type")))
                        obj.put("marks_obtained", gCursor.getDouble(gCursor.getColumnIndexOrThrow("marks_obtained")))
                        obj.put("max_marks", gCursor.getDouble(gCursor.getColumnIndexOrThrow("max_marks")))
                        obj.put("remarks", gCursor.getString(gCursor.getColumnIndexOrThrow("remarks")))
                        obj.put("date_published", gCursor.getString(gCursor.getColumnIndexOrThrow("date_published")))
                        gradesArr.put(obj)
                    }
                    gCursor.close()

                    // Get fees history
                    val feesArr = JSONArray()
                    // total_amount is recomputed from the fee parts. For rows cached by
                    // cacheStudentHistoryLocal the whole total sits in tuition_fee, so the sum
                    // returns the server's figure.
                    val fCursor = db.rawQuery("SELECT id, challan_no, billing_month, (tuition_fee + exam_fee + admission_fee + late_fee + arrears - discount) as total_amount, status, payment_date, onebill_ref, raast_id, amount_paid FROM fees WHERE student_id = ? ORDER BY due_date DESC", arrayOf(studentId.toString()))
                    while (fCursor.moveToNext()) {
                        val obj = JSONObject()
                        obj.put("id", fCursor.getInt(fCursor.getColumnIndexOrThrow("id")))
                        obj.put("challan_no", fCursor.getString(fCursor.getColumnIndexOrThrow("challan_no")))
                        obj.put("billing_month", fCursor.getString(fCursor.getColumnIndexOrThrow("billing_month")))
                        obj.put("total_amount", fCursor.getDouble(fCursor.getColumnIndexOrThrow("total_amount")))
                        obj.put("status", fCursor.getString(fCursor.getColumnIndexOrThrow("status")))
                        obj.put("payment_date", fCursor.getString(fCursor.getColumnIndexOrThrow("payment_date")))
                        obj.put("onebill_ref", fCursor.getString(fCursor.getColumnIndexOrThrow("onebill_ref")))
                        obj.put("raast_id", fCursor.getString(fCursor.getColumnIndexOrThrow("raast_id")))
                        obj.put("amount_paid", fCursor.getDouble(fCursor.getColumnIndexOrThrow("amount_paid")))
                        feesArr.put(obj)
                    }
                    fCursor.close()

                    // Get details from student table (DOB, address, photo)
                    val sCursor = db.rawQuery("SELECT dob, address, photo_url FROM students WHERE id = ?", arrayOf(studentId.toString()))
                    var dob = ""
                    var addr = ""
                    var photo = ""
                    // A missing student row or NULL columns leave dob, address and photo as empty
                    // strings.
                    if (sCursor.moveToFirst()) {
                        dob = sCursor.getString(sCursor.getColumnIndexOrThrow("dob")) ?: ""
                        addr = sCursor.getString(sCursor.getColumnIndexOrThrow("address")) ?: ""
                        photo = sCursor.getString(sCursor.getColumnIndexOrThrow("photo_url")) ?: ""
                    }
                    sCursor.close()

                    val res = JSONObject()
                    res.put("status", "success")
                    val attObj = JSONObject()
                    attObj.put("presents", pCount.toInt())
                    attObj.put("absents", aCount.toInt())
                    attObj.put("leaves", lCount.toInt())
                    res.put("attendance", attObj)
                    res.put("grades", gradesArr)
                    res.put("fees", feesArr)
                    res.put("dob", dob)
                    res.put("address", addr)
                    val docObj = JSONObject()
                    docObj.put("photo", photo)
                    // Other documents are not cached locally
                    docObj.put("b_form", "")
                    docObj.put("father_cnic", "")
                    docObj.put("leaving_certificate", "")
                    res.put("documents", docObj)
                    res
                } catch (e: Exception) {
                    val err = JSONObject()
                    err.put("status", "error")
                    err.put("message", "Local query failure: ${e.localizedMessage}")
                    err
                }
            }
        } else {
            val params = mapOf("student_id" to studentId.toString())
            val res = NetworkClient.makeGetRequest("load_history", params)
            // Caching happens only on success, so a failed request leaves the previously cached
            // history intact.
            if (res.optString("status") == "success") {
                // Store full history remote data locally for offline use later
                cacheStudentHistoryLocal(studentId, res)
            }
            return res
        }
    }

    /**
     * Replaces this student's cached grades and fees with the server's lists, then updates dob,
     * address and photo on the student row. Everything runs in one transaction, so a failure
     * part-way leaves the previous cache in place.
     */
    private fun cacheStudentHistoryLocal(studentId: Int, data: JSONObject) {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            // 1. Grades
            val gradesArr = data.optJSONArray("grades") ?: JSONArray()
            // Deleting first means grades removed on the server also disappear locally. The
            // inserts carry no id column and are tied to the student only.
            db.delete("grades", "student_id = ?", arrayOf(studentId.toString()))
            for (i in 0 until gradesArr.length()) {
                val g = gradesArr.getJSONObject(i)
                val values = ContentValues().apply {
                    put("student_id", studentId)
                    put("subject", g.optString("subject"))
                    put("exam_type", g.optString("exam_type"))
                    put("marks_obtained", g.optDouble("marks_obtained"))
                    put("max_marks", g.optDouble("max_marks"))
                    put("remarks", g.optString("remarks"))
                    put("date_published", g.optString("date_published"))
                }
                db.insert("grades", null, values)
            }

            // 2. Fees
            val feesArr = data.optJSONArray("fees") ?: JSONArray()
            db.delete("fees", "student_id = ?", arrayOf(studentId.toString()))
            for (i in 0 until feesArr.length()) {
                val f = feesArr.getJSONObject(i)
                val values = ContentValues().apply {
                    put("id", f.optInt("id"))
                    put("student_id", studentId)
                    put("challan_no", f.optString("challan_no"))
                    put("billing_month", f.optString("billing_month"))
                    put("tuition_fee", f.optDouble("total_amount")) // Total stored as tuition fee; other components zeroed
                    // Example: a server total_amount of 5400 is stored as tuition_fee 5400 with
                    // every other part 0, so tuition + exam + admission + late + arrears −
                    // discount reads back 5400.
                    put("exam_fee", 0.0)
                    put("admission_fee", 0.0)
                    put("late_fee", 0.0)
                    // due_date is blank for every cached row, so the history query's ORDER BY
                    // due_date DESC gives these rows no defined order among themselves.
                    put("due_date", "")
                    put("status", f.optString("status"))
                    put("payment_date", f.optString("payment_date"))
                    put("onebill_ref", f.optString("onebill_ref"))
                    put("raast_id", f.optString("raast_id"))
                    put("amount_paid", f.optDouble("amount_paid"))
                    put("arrears", 0.0)
                    put("discount", 0.0)
                }
                db.insertWithOnConflict("fees", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // 3. Update dob, address and photo in students
            val sCols = ContentValues().apply {
                put("dob", data.optString("dob"))
                put("address", data.optString("address"))
                val docsObj = data.optJSONObject("documents")
                // photo_url changes only when the response has a documents object; without one,
                // the cached photo is kept.
                if (docsObj != null) {
                    put("photo_url", docsObj.optString("photo"))
                }
            }
            // Changes nothing if this student's row was never cached, because update does not
            // insert.
            db.update("students", sCols, "id = ?", arrayOf(studentId.toString()))

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e("Repository", "Failed to cache student history", e)
        } finally {
            db.endTransaction()
        }
    }

    // -- Attendance Register --

    suspend fun getAttendanceRegister(className: String, section: String): JSONObject {
        // Offline, returns the class roster plus a map from student id (as a string key) to
        // today's status. Online, the returned students are cached so the roster can be rebuilt
        // locally.
        if (currentMode != AppMode.ONLINE) {
            return withContext(Dispatchers.IO) {
                val db = dbHelper.readableDatabase
                try {
                    // 1. Get students
                    val cursor = db.rawQuery(
                        "SELECT id, full_name, roll_no, gr_no FROM students WHERE class_name = ? AND section = ? AND status='approved' ORDER BY roll_no ASC",
                        arrayOf(className, section)
                    )
                    val studentsArr = JSONArray()
                    while (cursor.moveToNext()) {
                        val obj = JSONObject()
                        obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")))
                        obj.put("full_name", cursor.getString(cursor.getColumnIndexOrThrow("full_name")))
                        obj.put("roll_no", cursor.getString(cursor.getColumnIndexOrThrow("roll_no")))
                        obj.put("gr_no", cursor.getString(cursor.getColumnIndexOrThrow("gr_no")))
                        studentsArr.put(obj)
                    }
                    cursor.close()

                    // 2. Get today's records
                    val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
                    // The subquery limits today's records to students of this class and section,
                    // whatever their approval status.
                    val attCursor = db.rawQuery(
                        "SELECT student_id, status FROM attendance WHERE date = ? AND student_id IN (SELECT id FROM students WHERE class_name = ? AND section = ?)",
                        arrayOf(today, className, section)
                    )
                    val todayRec = JSONObject()
                    while (attCursor.moveToNext()) {
                        val sid = attCursor.getInt(attCursor.getColumnIndexOrThrow("student_id"))
                        val stat = attCursor.getString(attCursor.getColumnIndexOrThrow("status"))
                        // JSON object keys must be strings, hence sid.toString(). If a student has
                        // several rows for today, the last one read wins.
                        todayRec.put(sid.toString(), stat)
                    }
                    attCursor.close()

                    val res = JSONObject()
                    res.put("status", "success")
                    res.put("students", studentsArr)
                    res.put("today_records", todayRec)
                    res
                } catch (e: Exception) {
                    val err = JSONObject()
                    err.put("status", "error")
                    err.put("message", "Local search failure: ${e.localizedMessage}")
                    err
                }
            }
        } else {
            val params = mapOf("class" to className, "sec" to section)
            val res = NetworkClient.makeGetRequest("load_attendance", params)
            if (res.optString("status") == "success") {
                val studentsArr = res.optJSONArray("students") ?: JSONArray()
                // saveStudentsToLocal replaces whole rows, so any student field not included in
                // this response is cached as empty.
                saveStudentsToLocal(studentsArr)
            }
            return res
        }
    }

    /**
     * Online, the server is updated first and the local table only after a "success" response.
     * Offline, the records go straight to the local table.
     */
    suspend fun saveAttendance(records: List<Map<String, String>>): JSONObject {
        if (currentMode != AppMode.ONLINE) {
            return withContext(Dispatchers.IO) {
                try {
                    saveAttendanceToLocal(records)
                    val res = JSONObject()
                    res.put("status", "success")
                    res.put("message", "Attendance register marked offline successfully.")
                    res
                } catch (e: Exception) {
                    val err = JSONObject()
                    err.put("status", "error")
                    err.put("message", "Failed to mark offline: ${e.localizedMessage}")
                    err
                }
            }
        } else {
            // Build params array
            val params = mutableMapOf<String, String>()
            // Encodes the list as indexed form keys. Example: two records give
            // records[0][student_id], records[0][status], records[1][student_id] and
            // records[1][status]. A missing value is sent as an empty string.
            records.forEachIndexed { i, r ->
                params["records[$i][student_id]"] = r["student_id"] ?: ""
                params["records[$i][status]"] = r["status"] ?: ""
            }
            val res = NetworkClient.makePostRequest("save_attendance", params)
            if (res.optString("status") == "success") {
                // Unlike the offline branch, this call is not inside a try, so a local write
                // failure throws out of saveAttendance after the server has already accepted the
                // records.
                saveAttendanceToLocal(records)
            }
            return res
        }
    }

    /**
     * Writes one row per record, dated today on the device and stamped with the logged-in full
     * name, or "Faculty Teacher" when none is stored. A missing or non-numeric student_id becomes
     * 0 and that record is skipped; a missing status defaults to "Present". There is no catch, so
     * any failure rolls back all records and the exception reaches the caller.
     */
    private fun saveAttendanceToLocal(records: List<Map<String, String>>) {
        val db = dbHelper.writableDatabase
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
        val markedBy = if (loggedUserFullname.isNotEmpty()) loggedUserFullname else "Faculty Teacher"
        db.beginTransaction()
        try {
            for (r in records) {
                val sid = r["student_id"]?.toIntOrNull() ?: 0
                val stat = r["status"] ?: "Present"
                if (sid > 0) {
                    val values = ContentValues().apply {
                        put("student_id", sid)
                        put("status", stat)
                        put("date", today)
                        put("marked_by", markedBy)
                    }
                    // A row that clashes with an existing one on a unique constraint is replaced,
                    // so a later mark overwrites an earlier one only where the schema defines such
                    // a key.
                    db.insertWithOnConflict("attendance", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // -- Raast Payments / Fee Challans --

    suspend fun payChallanInstant(challanId: Int, phone: String): JSONObject {
        // Both branches end in updateLocalFeeChallanPaid. Offline it runs directly; online it runs
        // only after the server reports "success". The phone argument is used only in the request.
        if (currentMode != AppMode.ONLINE) {
            // direct local payment simulation
            return withContext(Dispatchers.IO) {
                try {
                    updateLocalFeeChallanPaid(challanId)
                    val res = JSONObject()
                    res.put("status", "success")
                    res.put("message", "Raast direct payment simulated offline! Fee status updated to Paid.")
                    res
                } catch (e: Exception) {
                    val err = JSONObject()
                    err.put("status", "error")
                    err.put("message", "Failed to settle offline: ${e.localizedMessage}")
                    err
                }
            }
        } else {
            val params = mapOf(
                "challan_id" to challanId.toString(),
                "method" to "Raast Instant Settlement",
                "phone" to phone
            )
            val res = NetworkClient.makePostRequest("pay_challan_instant", params)
            if (res.optString("status") == "success") {
                updateLocalFeeChallanPaid(challanId)
            }
            return res
        }
    }

    /**
     * Marks the challan paid today, with amount_paid set to its full current total from the same
     * component formula used elsewhere. If no challan has this id, totalAmt stays 0 and the update
     * changes no rows.
     */
    private fun updateLocalFeeChallanPaid(challanId: Int) {
        val db = dbHelper.writableDatabase
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
        // Query amount
        val cursor = db.rawQuery("SELECT (tuition_fee + exam_fee + admission_fee + late_fee + arrears - discount) as total FROM fees WHERE id = ?", arrayOf(challanId.toString()))
        var totalAmt = 0.0
        if (cursor.moveToFirst()) {
            totalAmt = cursor.getDouble(0)
        }
        cursor.close()

        val values = ContentValues().apply {
            put("status", "Paid")
            put("payment_date", today)
            put("amount_paid", totalAmt)
            put("receipt_screenshot", "raast_instant_checkout")
        }
        db.update("fees", values, "id = ?", arrayOf(challanId.toString()))
    }

    // -- Notices --

    suspend fun getNotices(): JSONObject {
        // Admins and teachers see every cached notice. Any other role sees notices targeted at
        // 'all' or exactly at its own role. With no one logged in the role is "", so only 'all'
        // notices and any with an empty target match.
        if (currentMode != AppMode.ONLINE) {
            return withContext(Dispatchers.IO) {
                val db = dbHelper.readableDatabase
                try {
                    val query = if (loggedUserRole == "admin" || loggedUserRole == "teacher") {
                        "SELECT * FROM notices ORDER BY created_at DESC"
                    } else {
                        "SELECT * FROM notices WHERE target_role = 'all' OR target_role = ? ORDER BY created_at DESC"
                    }
                    // Must test the same condition as the query choice above, because only the
                    // filtered query has a ? placeholder to bind.
                    val cursor = if (loggedUserRole == "admin" || loggedUserRole == "teacher") {
                        db.rawQuery(query, null)
                    } else {
                        db.rawQuery(query, arrayOf(loggedUserRole))
                    }
                    val arr = JSONArray()
                    while (cursor.moveToNext()) {
                        val obj = JSONObject()
                        obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")))
                        obj.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")))
                        obj.put("content", cursor.getString(cursor.getColumnIndexOrThrow("content")))
                        obj.put("target_role", cursor.getString(cursor.getColumnIndexOrThrow("target_role")))
                        obj.put("created_at", cursor.getString(cursor.getColumnIndexOrThrow("created_at")))
                        arr.put(obj)
                    }
                    cursor.close()
                    val res = JSONObject()
                    res.put("status", "success")
                    res.put("notices", arr)
                    res
                } catch (e: Exception) {
                    val err = JSONObject()
                    err.put("status", "error")
                    err.put("message", "Local notice query error: ${e.localizedMessage}")
                    err
                }
            }
        } else {
            val res = NetworkClient.makeGetRequest("load_notices")
            if (res.optString("status") == "success") {
                val arr = res.optJSONArray("notices") ?: JSONArray()
                cacheNoticesLocal(arr)
            }
            return res
        }
    }

    /**
     * Full replacement: the notices table is emptied and refilled inside one transaction, so
     * either the new set is committed or the old one stays. There is no catch, so an exception
     * propagates after the rollback.
     */
    private fun cacheNoticesLocal(arr: JSONArray) {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("notices", null, null)
            for (i in 0 until arr.length()) {
                val n = arr.getJSONObject(i)
                val values = ContentValues().apply {
                    put("id", n.optInt("id"))
                    put("title", n.optString("title"))
                    put("content", n.optString("content"))
                    put("target_role", n.optString("target_role"))
                    put("created_at", n.optString("created_at"))
                }
                db.insertWithOnConflict("notices", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // -- Homework --

    suspend fun getHomework(className: String = "", section: String = ""): JSONObject {
        // Offline, section narrows the results only together with className, so a section given
        // alone is ignored here. The online branch still sends it as sec.
        if (currentMode != AppMode.ONLINE) {
            return withContext(Dispatchers.IO) {
                val db = dbHelper.readableDatabase
                try {
                    var query = "SELECT * FROM homework"
                    val params = mutableListOf<String>()
                    if (className.isNotEmpty()) {
                        query += " WHERE class_name = ?"
                        params.add(className)
                        if (section.isNotEmpty()) {
                            query += " AND section = ?"
                            params.add(section)
                        }
                    }
                    query += " ORDER BY created_at DESC"
                    // Passes null rather than an empty array when no filters apply.
                    val cursor = db.rawQuery(query, if (params.isNotEmpty()) params.toTypedArray() else null)
                    val arr = JSONArray()
                    while (cursor.moveToNext()) {
                        val obj = JSONObject()
                        obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")))
                        obj.put("class_name", cursor.getString(cursor.getColumnIndexOrThrow("class_name")))
                        obj.put("section", cursor.getString(cursor.getColumnIndexOrThrow("section")))
                        obj.put("subject", cursor.getString(cursor.getColumnIndexOrThrow("subject")))
                        obj.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")))
                        obj.put("description", cursor.getString(cursor.getColumnIndexOrThrow("description")))
                        obj.put("due_date", cursor.getString(cursor.getColumnIndexOrThrow("due_date")))
                        obj.put("created_at", cursor.getString(cursor.getColumnIndexOrThrow("created_at")))
                        arr.put(obj)
                    }
                    cursor.close()
                    val res = JSONObject()
                    res.put("status", "success")
                    res.put("homework", arr)
                    res
                } catch (e: Exception) {
                    val err = JSONObject()
                    err.put("status", "error")
                    err.put("message", "Local homework query error: ${e.localizedMessage}")
                    err
                }
            }
        } else {
            val params = mutableMapOf<String, String>()
            if (className.isNotEmpty()) params["class"] = className
            if (section.isNotEmpty()) params["sec"] = section
            val res = NetworkClient.makeGetRequest("load_homework", params)
            if (res.optString("status") == "success") {
                val arr = res.optJSONArray("homework") ?: JSONArray()
                cacheHomeworkLocal(arr)
            }
            return res
        }
    }

    /**
     * Uses the same full-replacement pattern as cacheNoticesLocal: delete every row, insert the
     * server list, commit once. Exceptions propagate after the rollback.
     */
    private fun cacheHomeworkLocal(arr: JSONArray) {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("homework", null, null)
            for (i in 0 until arr.length()) {
                val h = arr.getJSONObject(i)
                val values = ContentValues().apply {
                    put("id", h.optInt("id"))
                    put("class_name", h.optString("class_name"))
                    put("section", h.optString("section"))
                    put("subject", h.optString("subject"))
                    put("title", h.optString("title"))
                    put("description", h.optString("description"))
                    put("due_date", h.optString("due_date"))
                    put("created_at", h.optString("created_at"))
                }
                db.insertWithOnConflict("homework", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // -- Signup / Sync Helpers --

    fun resetLocalDatabase() {
        // Calls the helper's onUpgrade with old and new versions both equal to DATABASE_VERSION.
        // Its effect on the tables is whatever that method does for that pair.
        val db = dbHelper.writableDatabase
        dbHelper.onUpgrade(db, DatabaseHelper.DATABASE_VERSION, DatabaseHelper.DATABASE_VERSION)
    }

    /**
     * Fetches notices, homework, students and teachers in that order and caches each only on
     * "success". Its only caller is online login, after the session cookie is stored. One
     * exception aborts the remaining steps and is logged, never thrown, so login is unaffected.
     */
    private suspend fun syncInitialData() {
        try {
            // Pull records from the server to populate sqlite
            val nRes = NetworkClient.makeGetRequest("load_notices")
            if (nRes.optString("status") == "success") {
                val arr = nRes.optJSONArray("notices") ?: JSONArray()
                cacheNoticesLocal(arr)
            }
            
            val hRes = NetworkClient.makeGetRequest("load_homework")
            if (hRes.optString("status") == "success") {
                val arr = hRes.optJSONArray("homework") ?: JSONArray()
                cacheHomeworkLocal(arr)
            }

            val sRes = NetworkClient.makeGetRequest("load_students")
            if (sRes.optString("status") == "success") {
                saveStudentsToLocal(sRes.optJSONArray("students") ?: JSONArray())
            }

            // Teachers have no separate cache helper; they use the same delete-all-and-insert
            // transaction as notices and homework.
            val tRes = NetworkClient.makeGetRequest("load_teachers")
            if (tRes.optString("status") == "success") {
                val db = dbHelper.writableDatabase
                val arr = tRes.optJSONArray("teachers") ?: JSONArray()
                db.beginTransaction()
                try {
                    db.delete("teachers", null, null)
                    for (i in 0 until arr.length()) {
                        val t = arr.getJSONObject(i)
                        val values = ContentValues().apply {
                            put("id", t.optInt("id"))
                            put("user_id", t.optInt("user_id"))
                            put("full_name", t.optString("full_name"))
                            put("qualification", t.optString("qualification"))
                            put("subject", t.optString("subject"))
                            put("photo_url", t.optString("photo_url"))
                            put("status", t.optString("status"))
                            put("created_at", t.optString("created_at"))
                        }
                        db.insertWithOnConflict("teachers", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // Logged whenever no exception occurred, even if some responses were not "success" and
            // so were not cached.
            Log.d("Repository", "Sync Completed Successfully")
        } catch (e: Exception) {
            Log.e("Repository", "Failed to sync initial data", e)
        }
    }

    /**
     * Registration is server-only. The local branch returns an error without touching the
     * database. The online branch returns the server's JSON without caching anything or logging
     * the user in.
     */
    suspend fun signup(
        fullName: String,
        fatherName: String,
        fatherCnic: String,
        dob: String,
        address: String,
        username: String,
        phone: String,
        pin: String,
        className: String,
        section: String,
        bFormBase64: String?,
        bFormName: String?,
        fatherCnicBase64: String?,
        fatherCnicName: String?,
        leavingCertBase64: String?,
        leavingCertName: String?,
        profilePicBase64: String?,
        profilePicName: String?
    ): JSONObject {
        if (currentMode != AppMode.ONLINE) {
            val err = JSONObject()
            err.put("status", "error")
            err.put("message", "Network connection required to register a new account. Please switch to 'Server Sync' mode.")
            return err
        } else {
            // The required fields are always sent, even when empty; only the uploads below are
            // optional.
            val params = mutableMapOf<String, String>(
                "full_name" to fullName,
                "father_name" to fatherName,
                "father_cnic" to fatherCnic,
                "dob" to dob,
                "address" to address,
                "username" to username,
                "phone" to phone,
                "pin" to pin,
                "class_name" to className,
                "section" to section
            )
            // Each document is sent only when its Base64 content is non-empty, and then always
            // with a file name, falling back to a default such as "b_form.jpg" when none was
            // given. A name passed without content is dropped.
            if (!bFormBase64.isNullOrEmpty()) {
                params["b_form_base64"] = bFormBase64
                params["b_form_name"] = bFormName ?: "b_form.jpg"
            }
            if (!fatherCnicBase64.isNullOrEmpty()) {
                params["father_cnic_base64"] = fatherCnicBase64
                params["father_cnic_name"] = fatherCnicName ?: "father_cnic.jpg"
            }
            if (!leavingCertBase64.isNullOrEmpty()) {
                params["leaving_cert_base64"] = leavingCertBase64
                params["leaving_cert_name"] = leavingCertName ?: "leaving_cert.jpg"
            }
            if (!profilePicBase64.isNullOrEmpty()) {
                params["profile_pic_base64"] = profilePicBase64
                params["profile_pic_name"] = profilePicName ?: "photo.jpg"
            }
            return NetworkClient.makePostRequest("signup", params)
        }
    }
}
