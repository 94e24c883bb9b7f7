package app.session

/** Makes the session for a URL. */
interface SessionFactory {
    fun create(url: String): Session

    companion object {
        private val default = object : SessionFactory {
            override fun create(url: String): Session = object : Session {
                override fun getUrl() = url
            }
        }

        fun getDefault(): SessionFactory = default
    }
}
