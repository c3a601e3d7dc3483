/*
 * Persists three kinds of per-section data (feed items, sidebar groups and section meta) as JSON
 * in three separate folders under the app cache directory, each entry keyed by the section's
 * remoteId. Each store is a FileObjectCache built lazily on first use, so the app context must
 * exist before any method here runs. Item saves and item reads share the object's lock through
 * @Synchronized, while sidebar and meta calls do not take it. clearItems drops one section from
 * all three stores, and clearAll empties every store.
 */
package flipboard.io

import flipboard.json.JsonFileStore
import flipboard.json.TypeReference
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.cache.FileObjectCache
import flipboard.toolbox.subscribeOnIo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import rx.Observable
import java.io.File

/**
 * Disk cache for section items, sidebar groups and section meta data.
 */
object SectionDataCache {

    private val itemPersister: FileObjectCache by lazy {
        val cacheFolder = File(FlipboardManager.instance.appContext.cacheDir, "item-cache").apply { mkdir() }
        FileObjectCache(cacheFolder, JsonFileStore())
    }

    /**
     * Contains serialized SidebarGroup lists keyed by section id
     */
    private val sidebarPersister: FileObjectCache by lazy {
        val cacheFolder = File(FlipboardManager.instance.appContext.cacheDir, "sidebar-cache").apply { mkdir() }
        FileObjectCache(cacheFolder, JsonFileStore())
    }
    private val metaPersister: FileObjectCache by lazy {
        val cacheFolder = File(FlipboardManager.instance.appContext.cacheDir, "meta-cache").apply { mkdir() }
        FileObjectCache(cacheFolder, JsonFileStore())
    }

    /**
     * Save all item that belongs to given section to a disk cache.
     */
    @JvmStatic
    @Synchronized
    fun saveItems(section: Section?, chunk: Boolean) {
        log("ItemCache:saveItemsToDisk")
        // A null section or an empty item list writes nothing, so any earlier cached entry for
        // that section stays as it was.
        if (section != null && !section.items.isEmpty()) {
            val config = ConfigStore.getConfig()
            val maxSavedItems = config.maxSavedItemCount
            // With chunk set, the cap counts a group as its child count, or as 1 when it has no
            // child list. With maxSavedItems 5 and items [plain, group of 3, plain, group of 2],
            // the running count goes 1, 4, 5, 7, so the first three items are kept. The item that
            // crosses the cap is dropped whole and the loop stops there.
            val items = if (chunk) {
                val result = ArrayList<FeedItem>()
                var i = 0
                for (item in section.items) {
                    if (item.isGroup) {
                        i += item.items?.size ?: 1
                    } else {
                        i++
                    }
                    if (i <= maxSavedItems) {
                        result.add(item)
                    } else {
                        break
                    }
                }
                result
            } else {
                section.items
            }
            itemPersister.put(section.remoteId, items)
        }
    }

    @JvmStatic
    fun clearItems(sectionToClear: Section?) {
        log("ItemCache:clear")
        if (sectionToClear != null) {
            itemPersister.remove(sectionToClear.remoteId)
            sidebarPersister.remove(sectionToClear.remoteId)
            metaPersister.remove(sectionToClear.remoteId)
        }
    }

    @JvmStatic
    fun loadItems(section: Section?): List<FeedItem> {
        return if (section == null) {
            ArrayList()
        } else {
            readItemsFromDisk(section.remoteId)
        }
    }

    // Waits for a save in progress, so a reader never meets a half-written list.
    @JvmStatic
    @Synchronized
    fun readItemsFromDisk(key: String?): List<FeedItem> {
        log("ItemCache:readItemsFromDisk")
        // A null key and a missing entry both yield an empty list, never null.
        return key?.let {
            itemPersister
                    .get<List<FeedItem>>(it, object : TypeReference<ArrayList<FeedItem>>() {}.type)
        }?: emptyList()
    }

    @JvmStatic
    suspend fun readItemsFromDiskAsync(section: Section?): List<FeedItem> = CoroutineScope(Dispatchers.IO).async {
        loadItems(section)
    }.await()


    @JvmStatic
    fun saveSidebar(section: Section?) {
        log("ItemCache:saveSidebarToDisk")
        if (section != null) {
            sidebarPersister.put(section.remoteId, section.sidebarGroups)
        }
    }

    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        // The read runs on the IO scheduler only when subscribed, and the result is delivered on
        // the main thread. A missing entry becomes an empty list.
        return Observable.just(section.remoteId)
                .map { sectionId ->
                    val type = object : TypeReference<ArrayList<SidebarGroup>>() {}.type
                    sidebarPersister.get<List<SidebarGroup>>(sectionId, type) ?: emptyList()
                }
                .subscribeOnIo()
                .observeOnMain()
    }

    @JvmStatic
    fun saveMeta(section: Section?) {
        log("ItemCache:saveMetaToDisk")
        section?.let { metaPersister.put(it.remoteId, it.meta2) }
    }

    fun readMeta(section: Section) : Section.Meta? {
        // May return null when no meta has been saved for this section.
        return metaPersister.get(section.remoteId, Section.Meta::class.java)
    }

    @JvmStatic
    fun clearAll() {
        itemPersister.clear()
        sidebarPersister.clear()
        metaPersister.clear()
    }

    private fun log(msg:String) {
        // Logging failures are swallowed so that a logging error never interrupts a cache
        // operation.
        try {
            DisplayUtil.log(msg)
        } catch (ignored: Exception) {
        }
    }
}
