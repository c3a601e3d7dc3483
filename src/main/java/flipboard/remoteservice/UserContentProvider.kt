/*
 * Serves the current user's identity through a content provider. Each query returns at most one
 * row with account names, avatar, magazine count, uids, tokens and device identifiers; the uri,
 * projection, selection and sort order are not used. onCreate runs CoreInitializer.initialize
 * before any query reads FlipboardManager.instance, and the write methods store nothing.
 */
package flipboard.remoteservice

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.service.User

class UserContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        CoreInitializer.initialize(context!!)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // The column order must match the addRow array below, value by value.
        val columns = arrayOf("username", "displayName", "avatar", "numberOfMagazine", "uid", "accessToken", "refreshToken", "uid-long", "udid", "tuuid")
        val cursor = MatrixCursor(columns)
        val user = FlipboardManager.instance.user
        if (user.hasUid()) {
            val acct = user.getAccountForService("flipboard")
            val udid = FlipboardManager.instance.udid
            val tuuid = FlipboardManager.instance.tuuid
            // A row is added only when the flipboard account, udid and tuuid are all present;
            // otherwise the cursor is empty even for a user with a uid.
            if (acct != null && udid != null && tuuid != null) {
                cursor.addRow(arrayOf<Any?>(acct.screenName, acct.name,
                        acct.profileImageUrl,
                        user.allMagazines.size.toString(), getSafeUid(user), acct.meta.accessToken, acct.meta.refreshToken, user.uid.toString() + "", udid, tuuid))
            }
        }
        return cursor
    }

    /**
     * The "uid" column gets the uid only when it parses as a long below Integer.MAX_VALUE, e.g.
     * "12345" stays and "3000000000" becomes "0"; a non-numeric uid is logged and also gives "0".
     * The full value goes in "uid-long".
     */
    private fun getSafeUid(user: User): String {
        var safeUid = "0"
        val uidString = user.uid.toString() + ""
        try {
            if (java.lang.Long.parseLong(uidString) < Integer.MAX_VALUE) {
                safeUid = uidString
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return safeUid
    }

    /**
     * getType answers "user" for any uri; insert echoes the uri back, and delete and update report
     * 0 rows.
     */
    override fun getType(uri: Uri): String? = "user"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = uri

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object
}
