/*
 * A clickable item whose type is fixed to "album", built from a core and a source URL.
 */
package flipboard.model

class AlbumItem<T>(core: ItemCore<T>, sourceUrl: String) :
        ValidClickableItem<T>("album", core, sourceUrl)
