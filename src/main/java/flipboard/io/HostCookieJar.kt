package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the cookies of the service hosts in memory between requests.
 */
class HostCookieJar : CookieJar {
    private var cookies: List<Cookie> = emptyList()

    override fun saveFromResponse(url: HttpUrl, cookies: MutableList<Cookie>) {
        if (url.isServiceHost()) {
            // Merges the latest response's cookies into the stored list, replacing those with the
            // same name, domain and path.
            this.cookies = this.cookies.filterNot { old ->
                cookies.any { it.name() == old.name() && it.domain() == old.domain() && it.path() == old.path() }
            } + cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Cookies go only to the two service hosts, so other hosts never receive them.
        return if (url.isServiceHost()) cookies else emptyList()
    }

    fun HttpUrl.isServiceHost(): Boolean {
        val hostname = host()
        return hostname == "prod.service.example" || hostname == "staging.service.example"
    }
}
