/*
 * Magazine visibility values, serialized by Gson and printed by toString as "public" or "private".
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

enum class MagazineVisibility (val key: String) {
    @SerializedName("public")
    publicMagazine("public"),
    @SerializedName("private")
    privateMagazine("private");

    override fun toString(): String {
        return key
    }

}
