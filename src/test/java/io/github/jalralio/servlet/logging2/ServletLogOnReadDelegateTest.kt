/*
 * Tests a delegate built on the caching wrapper over a mock request with a small JSON body. The
 * tests check that calls are forwarded, when the on-read action runs, what happens when it fails,
 * and how clear and the reader behave. Each test builds its delegate through join. The default
 * action records every request it gets into seen, so the size of seen shows how often the action
 * ran.
 */
package io.github.jalralio.servlet.logging2

import io.github.jalralio.servlet.caching.request.ServletCachingRequestWrapper

import jakarta.servlet.http.HttpServletRequest

import org.springframework.mock.web.MockHttpServletRequest

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * Joins a raw request, the caching wrapper and the delegate as a filter would, and checks what
 * each call through the delegate does.
 */
class ServletLogOnReadDelegateTest {
    private val raw = MockHttpServletRequest("POST", "/orders").apply { setContent("{\"id\":1}".toByteArray()) }

    /** Every request the action received, in order. */
    private val seen = mutableListOf<HttpServletRequest>()

    /**
     * Wraps raw in a new caching wrapper and then the delegate. Tests pass their own action to
     * count calls, throw or read the body.
     */
    private fun join(action: (HttpServletRequest) -> Unit = { seen.add(it) }): ServletLogOnReadDelegate {
        return ServletLogOnReadDelegate(ServletCachingRequestWrapper(raw), object : ServletLogOnReadDelegate.ServletOnReadAction {
            override fun performAction(request: HttpServletRequest) = action(request)
        })
    }

    /**
     * Reads through getInputStream, the path the tests expect to trigger the action, and decodes
     * the bytes as UTF-8.
     */
    private fun ServletLogOnReadDelegate.body(): String = getInputStream().readAllBytes().decodeToString()

    @Test
    fun `calls are forwarded to the raw request`() {
        raw.queryString = "page=2"
        raw.addHeader("X-Trace", "abc")
        raw.addParameter("page", "2")
        raw.setAttribute("user", "ann")
        val request = join()
        assertEquals("POST", request.method)
        assertEquals("/orders", request.requestURI)
        assertEquals("page=2", request.queryString)
        assertEquals("abc", request.getHeader("X-Trace"))
        assertEquals("2", request.getParameter("page"))
        assertEquals("ann", request.getAttribute("user"))
        // Writes made through the delegate are expected to reach the raw request itself, as the
        // checks on raw below show.
        request.setAttribute("role", "admin")
        request.removeAttribute("user")
        assertEquals("admin", raw.getAttribute("role"))
        assertNull(raw.getAttribute("user"))
    }

    @Test
    fun `the action runs once with the delegate before the first stream`() {
        val request = join()
        assertFalse(request.isPerformed())
        assertEquals("{\"id\":1}", request.body())
        // The action is expected to receive the delegate itself, not the wrapper or the raw
        // request.
        assertSame(request, seen.single())
        assertTrue(request.isPerformed())
        assertEquals("{\"id\":1}", request.body())
        assertEquals(1, seen.size)
    }

    @Test
    fun `an action that throws reaches the caller and runs again on the next read`() {
        var calls = 0
        // The action throws only on its first call, so the second read is expected to succeed and
        // leave calls at 2.
        val request = join { if (++calls == 1) throw IllegalStateException("log failed") }
        assertEquals("log failed", assertFailsWith<IllegalStateException> { request.getInputStream() }.message)
        assertFalse(request.isPerformed())
        assertEquals("{\"id\":1}", request.body())
        assertEquals(2, calls)
        assertTrue(request.isPerformed())
    }

    @Test
    fun `the reader does not run the action, and an action reading the body leaves it whole`() {
        var logged = ""
        // The action reads the body through its own reader. The wrapper serves every reader from
        // the cached bytes, so the stream read afterwards still gets the whole body.
        val request = join { logged = it.reader!!.readText() }
        assertEquals("{\"id\":1}", request.reader!!.readText())
        assertFalse(request.isPerformed())
        assertEquals("{\"id\":1}", request.body())
        assertEquals("{\"id\":1}", logged)
    }

    @Test
    fun `clear drops the cached body but does not run the action again`() {
        val request = join()
        request.body()
        request.clear()
        assertTrue(request.isPerformed())
        // The raw stream was consumed by the first read, so the body cached anew is empty.
        assertEquals("", request.body())
        assertEquals(1, seen.size)
    }

    @Test
    fun `the reader decodes with the request encoding, or ISO-8859-1 when none is set`() {
        // Set before join, so these UTF-8 bytes are what the wrapper caches.
        raw.setContent("café".toByteArray())
        val request = join()
        // ISO-8859-1 maps each of the two UTF-8 bytes of é to its own character, giving Ã and ©.
        assertEquals("cafÃ©", request.reader!!.readText())
        // This takes effect even after join, because getReader looks up characterEncoding on each
        // call.
        raw.characterEncoding = "UTF-8"
        assertEquals("café", request.reader!!.readText())
    }
}
