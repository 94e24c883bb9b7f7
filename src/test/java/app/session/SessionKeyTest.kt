package app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The example of SessionKey: keys stand for a session's URL, whatever session carries it. */
class SessionKeyTest {
    @Test
    fun keysWithOneUrlAreEqual() {
        val factory = SessionFactory.getDefault()
        val first = SessionKey(factory.create("https://localhost/index.html"))
        val second = SessionKey("https://localhost/index.html")
        assertNotEquals(first.session, second.session)
        assertEquals(first, second)
        assertEquals(first.hashCode(), second.hashCode())
        assertNotEquals(first, SessionKey("https://localhost/about.html"))
        assertEquals(setOf(first), setOf(first, second))
    }
}
