/*
 * Covers how ServiceLocator selects and counts services. Among registrations for one interface,
 * the smallest priority value wins and is the only one kept. A condition can hide a registration,
 * and the statistics count only visible services. A registered default is used only when no real
 * registration exists. Every test starts from clear() because the locator is global state.
 */
package com.zensabex.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** R1: ServiceLocator */
class ServiceLocatorTest {

    interface Channel { val name: String }
    class NamedChannel(override val name: String) : Channel
    interface DebugTool
    interface ReleaseTool
    interface Fallback

    @BeforeEach
    fun reset() = ServiceLocator.clear()

    @Test
    fun smallerPriorityValueWins() {
        ServiceLocator.register(Channel::class, NamedChannel("five"), priority = 5)
        ServiceLocator.register(Channel::class, NamedChannel("one"), priority = 1)
        ServiceLocator.register(Channel::class, NamedChannel("ten"), priority = 10)

        assertEquals("one", ServiceLocator.get(Channel::class)?.name)
        // getAll lists only the winner, so the entries with priorities 5 and 10 are not kept as
        // alternates.
        assertEquals(listOf("one"), ServiceLocator.getAll(Channel::class).map { it.name })
        // For a singleton, get and getService hand back the same object.
        assertSame(ServiceLocator.get(Channel::class), ServiceLocator.getService(Channel::class))

        // 已取过的单例被同等优先级的新注册替换
        ServiceLocator.register(Channel::class, NamedChannel("again"), priority = 1)
        assertEquals("again", ServiceLocator.get(Channel::class)?.name)

        ServiceLocator.clear()
        assertFalse(ServiceLocator.isRegistered(Channel::class))
        assertNull(ServiceLocator.get(Channel::class))
    }

    @Test
    fun debugConditionIsUnmetWithoutAndroidBuild() {
        ServiceLocator.register(DebugTool::class, object : DebugTool {}, condition = "DEBUG")
        ServiceLocator.register(ReleaseTool::class, object : ReleaseTool {}, singleton = false, condition = "release")

        // DEBUG is unmet in a plain JVM run, so that registration is invisible, while the
        // lower-case release condition counts as met.
        assertFalse(ServiceLocator.isRegistered(DebugTool::class))
        assertTrue(ServiceLocator.isRegistered(ReleaseTool::class))
        val statistics = ServiceLocator.getStatistics()
        // Only the release tool is counted, giving 1 in total. Because it was registered with
        // singleton = false, it counts as a prototype and there are 0 singletons.
        assertEquals(1, statistics["totalServices"])
        assertEquals(1, statistics["prototypeServices"])
        assertEquals(0, statistics["singletonServices"])
    }

    @Test
    fun getWithDefaultFallsBackToTheRegisteredDefault() {
        val fallback = object : Fallback {}
        val registered = object : Fallback {}
        ServiceLocator.registerDefault(Fallback::class) { fallback }

        // With only a default factory registered, getWithDefault uses the factory while get still
        // returns null.
        assertSame(fallback, ServiceLocator.getWithDefault(Fallback::class))
        assertNull(ServiceLocator.get(Fallback::class))

        ServiceLocator.register(Fallback::class, registered)
        // Once a real registration exists, it takes precedence over the default factory.
        assertSame(registered, ServiceLocator.getWithDefault(Fallback::class))
    }
}
