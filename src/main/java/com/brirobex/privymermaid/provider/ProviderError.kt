/*
 * Groups provider failures into four sealed subclasses, so a when over ProviderError can be
 * exhaustive.
 */
package com.brirobex.privymermaid.provider

sealed class ProviderError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class Configuration(message: String) : ProviderError(message)
    class Network(message: String, cause: Throwable? = null) : ProviderError(message, cause)
    /**
     * Only Http carries a numeric status code.
     */
    class Http(val code: Int, message: String) : ProviderError(message)
    class Protocol(message: String, cause: Throwable? = null) : ProviderError(message, cause)
}
