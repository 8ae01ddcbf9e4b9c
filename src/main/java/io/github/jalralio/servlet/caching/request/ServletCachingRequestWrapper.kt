package io.github.jalralio.servlet.caching.request

import jakarta.servlet.ReadListener
import jakarta.servlet.ServletInputStream
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletRequestWrapper

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader

/**
 * Wraps a request and forwards every call to it, except that the body is read from the wrapped
 * request once and kept in memory, so it can be read again from its start as often as needed.
 */
open class ServletCachingRequestWrapper (request: HttpServletRequest) : HttpServletRequestWrapper(request) {
    /**
     * The whole body of the wrapped request, or null until it is first read and again after
     * clear().
     */
    protected var body:ByteArray?=null

    /**
     * Returns the cached body, reading all of it from the wrapped request first if it is not
     * cached yet.
     */
    protected fun cachedBody():ByteArray{
        val cached = body ?: super.getInputStream().readAllBytes()
        body = cached
        return cached
    }

    /**
     * Drops the cached body. A later read caches again from the wrapped request, whose stream is
     * by then consumed.
     */
    fun clear(){
        body = null
    }

    /**
     * Every call returns a new stream at the start of the cached body.
     */
    override fun getInputStream(): ServletInputStream {
        val bytes = ByteArrayInputStream(cachedBody())
        return object : ServletInputStream() {
            override fun read(): Int {
                return bytes.read()
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                return bytes.read(b, off, len)
            }

            override fun isFinished(): Boolean {
                return bytes.available() == 0
            }

            /**
             * The body is in memory, so it can always be read without blocking.
             */
            override fun isReady(): Boolean {
                return true
            }

            /**
             * The body is in memory, so the listener is told at once that data is available, and
             * that all of it was read once the listener has read it to the end.
             */
            override fun setReadListener(listener: ReadListener) {
                listener.onDataAvailable()
                if (isFinished()) {
                    listener.onAllDataRead()
                }
            }
        }
    }

    /**
     * Every call returns a new reader at the start of the cached body, decoded with the request's
     * character encoding, or ISO-8859-1, the servlet default, when none is set.
     */
    override fun getReader(): BufferedReader {
        return BufferedReader(InputStreamReader(ByteArrayInputStream(cachedBody()), characterEncoding ?: "ISO-8859-1"))
    }
}
