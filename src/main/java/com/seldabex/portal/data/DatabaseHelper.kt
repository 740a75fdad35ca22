/*
 * Owns the local SQLite file through SQLiteOpenHelper, which builds the schema lazily on the first
 * readable or writable open. onCreate creates eleven tables and then seeds default sections, class
 * fees and settings. A higher DATABASE_VERSION sends existing installs through onUpgrade, which
 * drops all eleven tables and reruns onCreate, so stored rows do not survive a version change.
 * Rows refer to each other only by plain integer ids such as student_id, with no foreign keys
 * declared.
 */
package com.seldabex.portal.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(
    context: Context
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * The helper opens the file under this name in the app's databases directory; changing it
         * starts a separate, empty database.
         */
        const val DATABASE_NAME = "school_local.db"
        /**
         * Raising this triggers onUpgrade, which wipes data; lowering it below an installed
         * version makes the default onDowngrade throw.
         */
        const val DATABASE_VERSION = 1
    }

    /**
     * Called only when the file has no schema yet, inside the helper's transaction.
     * UNIQUE(student_id, date) allows one attendance row per student per day, so a second mark for
     * that pair fails unless the insert replaces it. The UNIQUE columns in fees still accept
     * several NULLs, since SQLite treats NULLs as distinct.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Create Users Table
        db.execSQL("""
            CREATE TABLE users (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT UNIQUE,
                password TEXT,
                phone TEXT,
                role TEXT,
                created_at TEXT
            )
        """)

        // Create Students Table
        db.execSQL("""
            CREATE TABLE students (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                user_id INTEGER,
                full_name TEXT,
                roll_no TEXT,
                father_name TEXT,
                class_name TEXT,
                section TEXT,
                gr_no TEXT,
                photo_url TEXT,
                status TEXT,
                father_cnic TEXT,
                dob TEXT,
                address TEXT
            )
        """)

        // Create Attendance Table
        db.execSQL("""
            CREATE TABLE attendance (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                student_id INTEGER,
                status TEXT,
                date TEXT,
                marked_by TEXT,
                UNIQUE(student_id, date)
            )
        """)

        // Create Grades Table
        db.execSQL("""
            CREATE TABLE grades (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                student_id INTEGER,
                subject TEXT,
                exam_type TEXT,
                marks_obtained REAL,
                max_marks REAL,
                remarks TEXT,
                date_published TEXT
            )
        """)

        // Create Fees Table
        db.execSQL("""
            CREATE TABLE fees (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                student_id INTEGER,
                challan_no TEXT UNIQUE,
                billing_month TEXT,
                tuition_fee REAL,
                exam_fee REAL,
                admission_fee REAL,
                late_fee REAL,
                due_date TEXT,
                status TEXT,
                payment_date TEXT,
                onebill_ref TEXT UNIQUE,
                raast_id TEXT UNIQUE,
                amount_paid REAL,
                arrears REAL,
                discount REAL,
                receipt_screenshot TEXT
            )
        """)

        // Create Homework Table
        db.execSQL("""
            CREATE TABLE homework (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                class_name TEXT,
                section TEXT,
                subject TEXT,
                title TEXT,
                description TEXT,
                due_date TEXT,
                created_at TEXT
            )
        """)

        // Create Notices Table
        db.execSQL("""
            CREATE TABLE notices (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT,
                content TEXT,
                target_role TEXT,
                created_at TEXT
            )
        """)

        // Create Sections Table
        db.execSQL("""
            CREATE TABLE sections (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                class_name TEXT,
                name TEXT
            )
        """)

        // Create Class Fees Table
        db.execSQL("""
            CREATE TABLE class_fees (
                class_name TEXT PRIMARY KEY,
                tuition_fee REAL
            )
        """)

        // Create School Settings Table
        db.execSQL("""
            CREATE TABLE school_settings (
                setting_key TEXT PRIMARY KEY,
                setting_value TEXT
            )
        """)

        // Create Teachers Table
        db.execSQL("""
            CREATE TABLE teachers (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                user_id INTEGER,
                full_name TEXT,
                qualification TEXT,
                subject TEXT,
                photo_url TEXT,
                status TEXT,
                created_at TEXT
            )
        """)

        // Seeding shares the onCreate transaction, so a failed insert leaves no half-built
        // database behind.
        seedData(db)
    }

    /**
     * Both version numbers are ignored: every upgrade, from any version, is a full wipe and
     * rebuild.
     */
    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        // IF EXISTS lets the drops succeed even when a table is missing.
        db.execSQL("DROP TABLE IF EXISTS users")
        db.execSQL("DROP TABLE IF EXISTS students")
        db.execSQL("DROP TABLE IF EXISTS attendance")
        db.execSQL("DROP TABLE IF EXISTS grades")
        db.execSQL("DROP TABLE IF EXISTS fees")
        db.execSQL("DROP TABLE IF EXISTS homework")
        db.execSQL("DROP TABLE IF EXISTS notices")
        db.execSQL("DROP TABLE IF EXISTS sections")
        db.execSQL("DROP TABLE IF EXISTS class_fees")
        db.execSQL("DROP TABLE IF EXISTS school_settings")
        db.execSQL("DROP TABLE IF EXISTS teachers")
        // Rebuilding reruns seedData, so after an upgrade only the default rows remain.
        onCreate(db)
    }

    /**
     * Writes fixed literal rows and is reached only from onCreate. Rerunning it on a populated
     * database would fail on the class_fees and school_settings primary keys, while sections,
     * which have no unique constraint, would simply gain duplicates.
     */
    private fun seedData(db: SQLiteDatabase) {
        // Insert default sections
        db.execSQL("INSERT INTO sections (class_name, name) VALUES ('Class 1', 'A')")
        db.execSQL("INSERT INTO sections (class_name, name) VALUES ('Class 1', 'B')")
        db.execSQL("INSERT INTO sections (class_name, name) VALUES ('Class 2', 'A')")
        db.execSQL("INSERT INTO sections (class_name, name) VALUES ('Montessori', 'Pre Year I')")
        db.execSQL("INSERT INTO sections (class_name, name) VALUES ('Montessori', 'Pre Year II')")

        // Insert standard fees mapping
        db.execSQL("INSERT INTO class_fees (class_name, tuition_fee) VALUES ('Montessori', 3500.0)")
        // class_fees is keyed by the same class_name text used in sections, so 'Class 1' in both
        // tables links its sections to the 4000.0 tuition; a class spelled differently gets no fee
        // row.
        db.execSQL("INSERT INTO class_fees (class_name, tuition_fee) VALUES ('Class 1', 4000.0)")
        db.execSQL("INSERT INTO class_fees (class_name, tuition_fee) VALUES ('Class 2', 4200.0)")

        // Insert initial school settings
        db.execSQL("INSERT INTO school_settings (setting_key, setting_value) VALUES ('raast_id', '03001234567')")
        // Settings are key/value text rows, looked up by setting_key such as 'raast_id' or
        // 'merchant_name'.
        db.execSQL("INSERT INTO school_settings (setting_key, setting_value) VALUES ('merchant_name', 'NORTHFIELD ACADEMY')")
    }
}
