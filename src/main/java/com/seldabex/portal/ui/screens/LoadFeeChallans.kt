/*
 * Reads every fee record, joined with its student, from the local database into a list of
 * JSONObjects, one object per row.
 */
package com.seldabex.portal.ui.screens

import android.content.Context

import com.seldabex.portal.data.DatabaseHelper
import com.seldabex.portal.data.Repository

import org.json.JSONObject

internal suspend fun loadFeeChallans(repository: Repository, context: Context): List<JSONObject> {
    val db = DatabaseHelper(context).readableDatabase
    val list = ArrayList<JSONObject>()
    // total_amount adds the tuition, exam, admission and late fees plus arrears and subtracts
    // discount; for example, 5000 + 500 + 0 + 100 + 0 - 600 = 5000. Rows sort by status text
    // ascending, then by latest due date first.
    val query = """
SELECT f.id, f.challan_no, f.billing_month, f.status, f.payment_date, f.onebill_ref, f.raast_id, f.amount_paid,
       (f.tuition_fee + f.exam_fee + f.admission_fee + f.late_fee + f.arrears - f.discount) as total_amount,
       s.full_name, s.class_name, s.section
FROM fees f
JOIN students s ON f.student_id = s.id
ORDER BY f.status ASC, f.due_date DESC
""".trimIndent()

    val cursor = db.rawQuery(query, null)
    // getColumnIndexOrThrow throws if a selected column is missing, and full_name is stored under
    // the key student_name.
    while (cursor.moveToNext()) {
        val o = JSONObject()
        o.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")))
        o.put("challan_no", cursor.getString(cursor.getColumnIndexOrThrow("challan_no")))
        o.put("billing_month", cursor.getString(cursor.getColumnIndexOrThrow("billing_month")))
        o.put("total_amount", cursor.getDouble(cursor.getColumnIndexOrThrow("total_amount")))
        o.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")))
        // JSONObject.put with a null value removes the key, so a null payment_date, onebill_ref or
        // raast_id leaves no entry in the object.
        o.put("payment_date", cursor.getString(cursor.getColumnIndexOrThrow("payment_date")))
        o.put("onebill_ref", cursor.getString(cursor.getColumnIndexOrThrow("onebill_ref")))
        o.put("raast_id", cursor.getString(cursor.getColumnIndexOrThrow("raast_id")))
        o.put("student_name", cursor.getString(cursor.getColumnIndexOrThrow("full_name")))
        o.put("class_name", cursor.getString(cursor.getColumnIndexOrThrow("class_name")))
        o.put("section", cursor.getString(cursor.getColumnIndexOrThrow("section")))
        list.add(o)
    }
    cursor.close()
    db.close()
    return list
}
