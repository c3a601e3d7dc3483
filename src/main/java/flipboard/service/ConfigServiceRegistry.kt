/*
 * Holds the service configuration parsed from the watched services.json file, indexed by id and by
 * content domain, and re-parses it whenever the file changes. Getters return empty collections
 * until a parse has succeeded.
 */
package flipboard.service

import flipboard.json.Json
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import java.util.LinkedHashMap

object ConfigServiceRegistry {

    private var servicesById: Map<String, ConfigService>? = null
    private var domainServices: Map<String, ConfigService>? = null
    private var readLaterServiceList: List<ConfigService>? = null

    /**
     * Parses once synchronously on first access, then again for each emission of the file's change
     * stream.
     */
    init {
        val file = FlipboardManager.instance.getWatchedFile("services.json")
        parseServices(file)
        file.observe()
                .doOnNext { parseServices(it) }
                .subscribe()
    }

    /**
     * Missing bytes or failed JSON leave the previous maps in place. Later entries win: a repeated
     * domain maps to the last service listing it, and a read-later service replaces a main service
     * with the same id without being marked fromServer.
     */
    private fun parseServices(file: WatchedFile) {
        val bytes = file.readBytes()
        if (bytes != null) {
            val configServices = Json.fromBytes(bytes, ConfigServices::class.java)
            if (configServices != null) {
                // init config services cache
                val map = LinkedHashMap<String, ConfigService>()
                val domainMap = LinkedHashMap<String, ConfigService>()
                for (service in configServices.services) {
                    service.fromServer = true
                    map.put(service.id, service)
                    if (service.contentDomainURLs != null) {
                        for (domain in service.contentDomainURLs) {
                            domainMap.put(domain, service)
                        }
                    }
                }
                if (configServices.readLaterServices != null) {
                    for (service in configServices.readLaterServices) {
                        map.put(service.id, service)
                    }
                }
                // The fields are assigned only after the new maps are complete, so a reader never
                // sees a half-built map.
                readLaterServiceList = configServices.readLaterServices
                servicesById = map
                domainServices = domainMap
            }
        }
    }


    @JvmStatic
    fun getServicesById(): Map<String, ConfigService> = servicesById ?: emptyMap()

    @JvmStatic
    fun getDomainServices(): Map<String, ConfigService> = domainServices ?: emptyMap()

    @JvmStatic
    fun getReadLaterServices(): List<ConfigService> = readLaterServiceList ?: emptyList()

}
