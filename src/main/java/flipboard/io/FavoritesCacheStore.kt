/*
 * Lazily builds one file-backed caching persister in a directory under the app's files directory,
 * the first time getPersister is called, and holds the keys under which favorites and their
 * version are stored.
 */
package flipboard.io

import flipboard.json.JsonFileStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.cache.CachingPersister
import flipboard.toolbox.cache.FileObjectCache
import java.io.File

object FavoritesCacheStore {
  private val persisterHolder = lazy(PersisterFactory)

    fun getPersister(): CachingPersister {
        return persisterHolder.value
    }
  val cacheDirName = "user-data-cache"
  val favoritesKey = "favorites"
  val versionKey = "version"

  private object PersisterFactory : () -> CachingPersister {
    override fun invoke(): CachingPersister {
      val root = FlipboardManager.instance.appContext.filesDir
      val dir = File(root, FavoritesCacheStore.cacheDirName)
      // The result of mkdir is ignored, so an existing directory is simply reused.
      dir.mkdir()
      return CachingPersister(FileObjectCache(dir, JsonFileStore()))
    }
  }


}
