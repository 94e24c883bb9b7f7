/*
 * Wraps a Session as a key whose equality, hash and text come only from the session's URL. Two
 * keys over different Session objects with the same URL are equal.
 */
package app.session

class SessionKey(val session: Session) {
    constructor(url: String) : this(SessionFactory.getDefault().create(url))

    val url: String
        get() = session.getUrl()

    override fun equals(other: Any?): Boolean {
        return if (other == null) {
            false
        } else if (other !is SessionKey) {
            false
        } else if (this === other) {
            true
        } else url == other.url
    }

    /**
     * Hashing the same URL that equals compares keeps equal keys in the same hash bucket.
     */
    override fun hashCode(): Int {
        return url.hashCode()
    }

    override fun toString(): String {
        return url
    }

    companion object
}
