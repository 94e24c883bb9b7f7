package app.session

/** A page that the app shows, known by its URL. */
interface Session {
    fun getUrl(): String
}
