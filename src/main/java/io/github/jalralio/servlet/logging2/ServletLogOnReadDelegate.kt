/*
 * Presents a caching request wrapper as a plain HttpServletRequest and forwards almost every call
 * to it unchanged. The one added behaviour is a callback that runs once, the first time the body
 * is requested through getInputStream, and before the stream is returned. A performed flag holds
 * the state between calls: performActionIfNotPerformedBefore sets it, isPerformed reports it, and
 * later getInputStream calls skip the callback and only forward. The callback gets this wrapper
 * itself, so it sees the same forwarded headers, parameters and attributes as the code that reads
 * the body next.
 */
package io.github.jalralio.servlet.logging2

import io.github.jalralio.servlet.caching.request.ServletCachingRequestWrapper

import jakarta.servlet.AsyncContext
import jakarta.servlet.DispatcherType
import jakarta.servlet.RequestDispatcher
import jakarta.servlet.ServletConnection
import jakarta.servlet.ServletContext
import jakarta.servlet.ServletInputStream
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.Cookie
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import jakarta.servlet.http.HttpSession
import jakarta.servlet.http.HttpUpgradeHandler
import jakarta.servlet.http.Part

import java.io.BufferedReader
import java.security.Principal
import java.util.Enumeration
import java.util.Locale

/**
 * Open, with a protected flag and action, so subclasses can change when the callback fires. Each
 * forwarding method casts delegate to the servlet interface it needs. The cast is checked at
 * runtime and throws ClassCastException if the wrapper does not implement that interface.
 */
open class ServletLogOnReadDelegate (val delegate: ServletCachingRequestWrapper, protected val actionBeforeRead: ServletOnReadAction) : HttpServletRequest {
    /**
     * False until the callback has finished once. Nothing here sets it back to false, including
     * clear.
     */
    protected var performed:Boolean=false

    /**
     * The methods from here to upgrade forward HttpServletRequest calls with their arguments and
     * results untouched, so nulls and exceptions come straight from the delegate.
     */
    override fun getAuthType(): String? {
        return (delegate as HttpServletRequest).getAuthType()
    }

    override fun getCookies(): Array<Cookie?>? {
        return (delegate as HttpServletRequest).getCookies()
    }

    override fun getDateHeader(name: String?): Long {
        return (delegate as HttpServletRequest).getDateHeader(name)
    }

    override fun getHeader(name: String?): String? {
        return (delegate as HttpServletRequest).getHeader(name)
    }

    override fun getHeaders(name: String?): Enumeration<String>? {
        return (delegate as HttpServletRequest).getHeaders(name)
    }

    override fun getHeaderNames(): Enumeration<String>? {
        return (delegate as HttpServletRequest).getHeaderNames()
    }

    override fun getIntHeader(name: String?): Int {
        return (delegate as HttpServletRequest).getIntHeader(name)
    }

    override fun getMethod(): String? {
        return (delegate as HttpServletRequest).getMethod()
    }

    override fun getPathInfo(): String? {
        return (delegate as HttpServletRequest).getPathInfo()
    }

    override fun getPathTranslated(): String? {
        return (delegate as HttpServletRequest).getPathTranslated()
    }

    override fun getContextPath(): String? {
        return (delegate as HttpServletRequest).getContextPath()
    }

    override fun getQueryString(): String? {
        return (delegate as HttpServletRequest).getQueryString()
    }

    override fun getRemoteUser(): String? {
        return (delegate as HttpServletRequest).getRemoteUser()
    }

    override fun isUserInRole(role: String?): Boolean {
        return (delegate as HttpServletRequest).isUserInRole(role)
    }

    override fun getUserPrincipal(): Principal? {
        return (delegate as HttpServletRequest).getUserPrincipal()
    }

    override fun getRequestedSessionId(): String? {
        return (delegate as HttpServletRequest).getRequestedSessionId()
    }

    override fun getRequestURI(): String? {
        return (delegate as HttpServletRequest).getRequestURI()
    }

    override fun getRequestURL(): StringBuffer? {
        return (delegate as HttpServletRequest).getRequestURL()
    }

    override fun getServletPath(): String? {
        return (delegate as HttpServletRequest).getServletPath()
    }

    /**
     * Both session overloads go to the delegate, so any session it creates belongs to the wrapped
     * request.
     */
    override fun getSession(create: Boolean): HttpSession? {
        return (delegate as HttpServletRequest).getSession(create)
    }

    override fun getSession(): HttpSession? {
        return (delegate as HttpServletRequest).getSession()
    }

    override fun changeSessionId(): String? {
        return (delegate as HttpServletRequest).changeSessionId()
    }

    override fun isRequestedSessionIdValid(): Boolean {
        return (delegate as HttpServletRequest).isRequestedSessionIdValid()
    }

    override fun isRequestedSessionIdFromCookie(): Boolean {
        return (delegate as HttpServletRequest).isRequestedSessionIdFromCookie()
    }

    override fun isRequestedSessionIdFromURL(): Boolean {
        return (delegate as HttpServletRequest).isRequestedSessionIdFromURL()
    }

    override fun authenticate(response: HttpServletResponse?): Boolean {
        return (delegate as HttpServletRequest).authenticate(response)
    }

    override fun login(username: String?, password: String?) {
        (delegate as HttpServletRequest).login(username, password)
    }

    override fun logout() {
        (delegate as HttpServletRequest).logout()
    }

    override fun getParts(): Collection<Part?>? {
        return (delegate as HttpServletRequest).getParts()
    }

    override fun getPart(name: String?): Part? {
        return (delegate as HttpServletRequest).getPart(name)
    }

    /**
     * The generic type T passes straight through, so the delegate builds the handler of the
     * requested class.
     */
    override fun <T : HttpUpgradeHandler?> upgrade(handlerClass: Class<T>?): T {
        return (delegate as HttpServletRequest).upgrade(handlerClass)
    }

    /**
     * From here the forwarding methods cast to ServletRequest instead, for the members that
     * interface declares.
     */
    override fun getAttribute(name: String?): Any? {
        return (delegate as ServletRequest).getAttribute(name)
    }

    override fun getAttributeNames(): Enumeration<String>? {
        return (delegate as ServletRequest).getAttributeNames()
    }

    override fun getCharacterEncoding(): String? {
        return (delegate as ServletRequest).getCharacterEncoding()
    }

    override fun setCharacterEncoding(encoding: String?) {
        (delegate as ServletRequest).setCharacterEncoding(encoding)
    }

    override fun getContentLength(): Int {
        return (delegate as ServletRequest).getContentLength()
    }

    override fun getContentLengthLong(): Long {
        return (delegate as ServletRequest).getContentLengthLong()
    }

    override fun getContentType(): String? {
        return (delegate as ServletRequest).getContentType()
    }

    override fun getParameter(name: String?): String? {
        return (delegate as ServletRequest).getParameter(name)
    }

    override fun getParameterNames(): Enumeration<String>? {
        return (delegate as ServletRequest).getParameterNames()
    }

    override fun getParameterValues(name: String?): Array<String>? {
        return (delegate as ServletRequest).getParameterValues(name)
    }

    /**
     * Returns whatever map the delegate builds. Reading parameters here does not run the callback
     * or change the performed flag.
     */
    override fun getParameterMap(): Map<String?, Array<String?>>? {
        return (delegate as ServletRequest).getParameterMap()
    }

    override fun getProtocol(): String? {
        return (delegate as ServletRequest).getProtocol()
    }

    override fun getScheme(): String? {
        return (delegate as ServletRequest).getScheme()
    }

    override fun getServerName(): String? {
        return (delegate as ServletRequest).getServerName()
    }

    override fun getServerPort(): Int {
        return (delegate as ServletRequest).getServerPort()
    }

    /**
     * Forwards straight to the delegate. It neither runs the callback nor sets performed, so a
     * body read only through the reader leaves isPerformed false.
     */
    override fun getReader(): BufferedReader? {
        return (delegate as ServletRequest).getReader()
    }

    override fun getRemoteAddr(): String? {
        return (delegate as ServletRequest).getRemoteAddr()
    }

    override fun getRemoteHost(): String? {
        return (delegate as ServletRequest).getRemoteHost()
    }

    override fun setAttribute(name: String?, value: Any?) {
        (delegate as ServletRequest).setAttribute(name, value)
    }

    override fun removeAttribute(name: String?) {
        (delegate as ServletRequest).removeAttribute(name)
    }

    override fun getLocale(): Locale? {
        return (delegate as ServletRequest).getLocale()
    }

    override fun getLocales(): Enumeration<Locale?>? {
        return (delegate as ServletRequest).getLocales()
    }

    override fun isSecure(): Boolean {
        return (delegate as ServletRequest).isSecure()
    }

    override fun getRequestDispatcher(path: String?): RequestDispatcher? {
        return (delegate as ServletRequest).getRequestDispatcher(path)
    }

    override fun getRemotePort(): Int {
        return (delegate as ServletRequest).getRemotePort()
    }

    override fun getLocalName(): String? {
        return (delegate as ServletRequest).getLocalName()
    }

    override fun getLocalAddr(): String? {
        return (delegate as ServletRequest).getLocalAddr()
    }

    override fun getLocalPort(): Int {
        return (delegate as ServletRequest).getLocalPort()
    }

    override fun getServletContext(): ServletContext? {
        return (delegate as ServletRequest).getServletContext()
    }

    /**
     * Async calls forward unchanged. Any AsyncContext started here comes from the delegate, not
     * from this wrapper.
     */
    override fun startAsync(): AsyncContext? {
        return (delegate as ServletRequest).startAsync()
    }

    override fun startAsync(servletRequest: ServletRequest?, servletResponse: ServletResponse?): AsyncContext? {
        return (delegate as ServletRequest).startAsync(servletRequest, servletResponse)
    }

    override fun isAsyncStarted(): Boolean {
        return (delegate as ServletRequest).isAsyncStarted()
    }

    override fun isAsyncSupported(): Boolean {
        return (delegate as ServletRequest).isAsyncSupported()
    }

    override fun getAsyncContext(): AsyncContext? {
        return (delegate as ServletRequest).getAsyncContext()
    }

    override fun getDispatcherType(): DispatcherType? {
        return (delegate as ServletRequest).getDispatcherType()
    }

    override fun getRequestId(): String? {
        return (delegate as ServletRequest).getRequestId()
    }

    override fun getProtocolRequestId(): String? {
        return (delegate as ServletRequest).getProtocolRequestId()
    }

    override fun getServletConnection(): ServletConnection? {
        return (delegate as ServletRequest).getServletConnection()
    }

    /**
     * Forwards to the wrapper's clear and leaves performed as it was. After clear, a later
     * getInputStream still skips the callback if it already ran.
     */
    fun clear(){
        delegate.clear()
    }
    /**
     * Lets callers check whether the callback has already run, for example after a filter chain
     * returns.
     */
    fun isPerformed():Boolean{
        return performed
    }
    /**
     * Public, so code can fire the callback before any body read. For example, calling it first
     * and then getInputStream runs the action once, not twice. The flag is set only after
     * performAction returns. If the action throws, performed stays false and the next call runs it
     * again.
     */
    fun performActionIfNotPerformedBefore(){
        if(!performed) {
            // Passes this wrapper rather than the delegate, so the action sees the request through
            // the same forwarding methods.
            actionBeforeRead.performAction(this)
            performed = true
        }
    }
    /**
     * Returns a non-null ServletInputStream, unlike most overrides here, which matches the
     * delegate's own getInputStream return.
     */
    override fun getInputStream(): ServletInputStream {
        // Runs before the delegate is asked for its stream, so the callback finishes before the
        // caller receives any body bytes. On the first call it runs the action then forwards. On
        // the second and later calls it only forwards.
        performActionIfNotPerformedBefore()
        return delegate.getInputStream()
    }

    /**
     * Callback contract for the once-only action. The request it receives is the enclosing
     * wrapper, typed as HttpServletRequest.
     */
    interface ServletOnReadAction{
        fun performAction(request: HttpServletRequest)
    }
}
