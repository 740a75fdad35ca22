/*
 * Seeds the local SQLite tables directly, then checks the dashboard figures the Repository
 * computes from them and the challan list that loadFeeChallans builds. Each helper inserts one
 * row. fee takes its six charge parts in column order: tuition, exam, admission, late, arrears,
 * discount. The challan totals checked below show that a total is the first five parts minus the
 * discount.
 */
package com.seldabex.portal

import com.seldabex.portal.data.DatabaseHelper
import com.seldabex.portal.data.Repository
import com.seldabex.portal.ui.screens.loadFeeChallans
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local computations the screens fall back on or read: no server is reachable here. */
@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    /**
     * A writable handle used to seed rows before each call under test.
     */
    private val db = DatabaseHelper(context()).writableDatabase
    private val repository = Repository(context()).apply {
        // ServerSocket(0) takes a free port and use closes it straight away, so the URL points at
        // a port with nothing listening and each request fails.
        serverUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    }

    private fun student(id: Int, status: String) = db.execSQL(
        "INSERT INTO students (id, full_name, class_name, section, status) VALUES (?, ?, 'Class 1', 'A', ?)",
        arrayOf<Any>(id, "Student $id", status)
    )

    /**
     * parts must hold six values, in the order tuition, exam, admission, late, arrears, discount.
     */
    private fun fee(id: Int, studentId: Int, status: String, due: String, parts: List<Double>, paid: Double) = db.execSQL(
        "INSERT INTO fees (id, student_id, challan_no, billing_month, tuition_fee, exam_fee, admission_fee, late_fee, " +
            "arrears, discount, due_date, status, amount_paid) VALUES (?, ?, ?, 'Month', ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        arrayOf<Any>(id, studentId, "CH-$id", parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], due, status, paid)
    )

    private fun attendance(studentId: Int, date: String, status: String) =
        db.execSQL("INSERT INTO attendance (student_id, date, status) VALUES (?, ?, ?)", arrayOf<Any>(studentId, date, status))

    @Test
    fun dashboardFallsBackToLocalFigures() = runBlocking {
        // Student 3 is pending and is left out of total_students, which comes to 2.
        student(1, "approved"); student(2, "approved"); student(3, "pending")
        fee(1, 1, "Paid", "2026-01-10", listOf(5000.0, 500.0, 0.0, 200.0, 300.0, 1000.0), 5000.0)
        fee(2, 2, "Unpaid", "2026-02-10", listOf(4000.0, 0.0, 0.0, 0.0, 0.0, 0.0), 0.0)
        // No record today: the rate comes from the latest recorded day only.
        attendance(1, "2026-01-01", "Absent")
        attendance(1, "2026-01-02", "Present"); attendance(2, "2026-01-02", "Absent"); attendance(3, "2026-01-02", "Present")
        // Art's second row has max_marks 0; the 50.0 checked below shows its 5 marks do not enter
        // the average.
        db.execSQL("INSERT INTO grades (student_id, subject, marks_obtained, max_marks) VALUES (1, 'Math', 45, 50), (2, 'Math', 35, 50), (1, 'Art', 10, 20), (2, 'Art', 5, 0)")

        val res = repository.getDashboardStats()
        val stats = res.getJSONObject("stats")
        assertEquals(2, stats.getInt("total_students"))
        // Collected is the Paid challan's amount_paid, 5000; pending is the Unpaid challan's 4000,
        // which has no other parts.
        assertEquals(5000.0, stats.getDouble("collected_fees"), 0.001)
        assertEquals(4000.0, stats.getDouble("pending_fees"), 0.001)
        // 2 Present out of 3 records on the later day gives 66.6, cut to 66; the pending student's
        // record counts, since leaving it out would give 50.
        assertEquals(66, stats.getInt("attendance_rate"))
        val subjects = res.getJSONArray("subject_stats")
        assertEquals("Math", subjects.getJSONObject(0).getString("subject"))
        // Math averages 45/50 and 35/50, i.e. 90 and 70, to 80; Art keeps only 10/20, i.e. 50,
        // because the row with max_marks 0 is not counted.
        assertEquals(80.0, subjects.getJSONObject(0).getDouble("avg_pct"), 0.001)
        assertEquals(50.0, subjects.getJSONObject(1).getDouble("avg_pct"), 0.001)

        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
        attendance(2, today, "Present")
        // Once today has a record, it alone decides the rate: one Present out of one gives 100.
        assertEquals(100, repository.getDashboardStats().getJSONObject("stats").getInt("attendance_rate"))
    }

    @Test
    fun feeChallansTotalAndOrder() = runBlocking {
        student(1, "approved")
        fee(1, 1, "Unpaid", "2026-01-10", listOf(5000.0, 500.0, 0.0, 200.0, 300.0, 1000.0), 0.0)
        fee(2, 1, "Paid", "2025-12-10", listOf(4000.0, 0.0, 1500.0, 0.0, 0.0, 0.0), 5500.0)
        fee(3, 1, "Unpaid", "2026-02-10", listOf(4000.0, 0.0, 0.0, 0.0, 250.0, 0.0), 0.0)
        fee(4, 9, "Unpaid", "2026-03-10", listOf(1.0, 0.0, 0.0, 0.0, 0.0, 0.0), 0.0)

        val list = loadFeeChallans(repository, context())
        // Paid sorts before Unpaid; within a status the latest due date comes first; a challan
        // whose student is not cached is left out.
        assertEquals(listOf("CH-2", "CH-3", "CH-1"), list.map { it.getString("challan_no") })
        // 5000+500+0+200+300-1000 = 5000 for CH-1, 4000+1500 = 5500 for CH-2, 4000+250 = 4250 for
        // CH-3.
        assertEquals(listOf(5500.0, 4250.0, 5000.0), list.map { it.getDouble("total_amount") })
        // student_name is filled from the cached students row.
        assertEquals("Student 1", list[0].getString("student_name"))
    }
}
