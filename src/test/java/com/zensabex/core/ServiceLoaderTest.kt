/*
 * Checks LazyServiceLoader and ServiceLoaderCompatibility against the Greeter implementations
 * listed among the test resources. Both the list and the lazy sequence give the same order, and
 * the first service is the head of that order. An interface with nothing listed yields null, false
 * or an empty list rather than an exception.
 */
package com.zensabex.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

interface Greeter { fun greet(): String }
class HelloGreeter : Greeter { override fun greet() = "hello" }
class HiGreeter : Greeter { override fun greet() = "hi" }
/**
 * Nothing is listed for this interface, which makes it the empty case for both loaders.
 */
interface Unlisted

/** R5: LazyServiceLoader and ServiceLoaderCompatibility read META-INF/services among the test resources */
class ServiceLoaderTest {

    @Test
    fun lazyServiceLoaderFindsListedImplementations() {
        val loader = LazyServiceLoader(Greeter::class.java)
        // The list form and the lazy sequence are expected in the same order, and getFirstService
        // returns the first element of that order.
        assertEquals(listOf("hello", "hi"), loader.getAllServices().map { it.greet() })
        assertEquals(listOf("hello", "hi"), loader.getServices().map { it.greet() }.toList())
        assertEquals("hello", loader.getFirstService()?.greet())
        assertTrue(loader.isAvailable())

        val unlisted = LazyServiceLoader(Unlisted::class.java)
        assertFalse(unlisted.isAvailable())
        assertNull(unlisted.getFirstService())
    }

    @Test
    fun compatibilityLayerFindsListedImplementations() {
        assertEquals("hello", ServiceLoaderCompatibility.getService(Greeter::class.java)?.greet())
        // Both listed implementations are returned, matching the two that the lazy loader finds.
        assertEquals(2, ServiceLoaderCompatibility.getAllServices(Greeter::class.java).size)
        assertTrue(ServiceLoaderCompatibility.isServiceAvailable(Greeter::class.java))
        assertFalse(ServiceLoaderCompatibility.isServiceAvailable(Unlisted::class.java))
        assertTrue(ServiceLoaderCompatibility.getAllServices(Unlisted::class.java).isEmpty())
    }
}
