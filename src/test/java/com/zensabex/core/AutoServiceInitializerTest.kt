/*
 * Checks that AutoServiceInitializer finds annotated classes by scanning the directories on
 * java.class.path. A service whose constructor needs another service receives the instance already
 * held by ServiceLocator. A prototype is registered once, and a service with a DEBUG condition
 * stays unregistered. The fixtures sit in this file so that the scanned test class directory
 * contains them.
 */
package com.zensabex.core

import com.zensabex.processor.annotation.AutoRegisterService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

interface Clock { fun now(): Long }
interface Scheduler { val clock: Clock }
interface Tracer
interface Cache

/**
 * The only constructor needs a Clock, so building this service depends on a Clock already being
 * available.
 */
@AutoRegisterService(interfaceClass = Scheduler::class)
class ClockScheduler(override val clock: Clock) : Scheduler

@AutoRegisterService(interfaceClass = Cache::class, singleton = false)
class MemoryCache : Cache

@AutoRegisterService(interfaceClass = Tracer::class, condition = "DEBUG")
class DebugTracer : Tracer

/** 类初始化失败（ExceptionInInitializerError），扫描时应被跳过 */
object BrokenOnLoad {
    init { throw IllegalStateException("初始化失败") }
}

/** R3: AutoServiceInitializer scans the class path at run time */
class AutoServiceInitializerTest {

    @Test
    fun scanRegistersAnnotatedClassesFromTheClassPath() {
        ServiceLocator.clear()
        val clock = object : Clock { override fun now() = 42L }
        // Pre-registering this exact Clock is what allows the assertSame below to pass.
        ServiceLocator.register(Clock::class, clock)

        // Surefire 的 java.class.path 只有其启动 jar，这里指向测试类目录
        val testClasses = File(ClockScheduler::class.java.protectionDomain.codeSource.location.toURI()).path
        val original = System.getProperty("java.class.path")
        System.setProperty("java.class.path", testClasses)
        try {
            assertSame(clock, AutoServiceInitializer.get(Scheduler::class)?.clock)
        } finally {
            // The property is restored in finally, so later tests see the real class path even if
            // the assertion fails.
            System.setProperty("java.class.path", original)
        }

        // These checks run after the class path is restored, so the test expects them to reflect
        // the scan made while the property pointed at the test classes.
        assertTrue(AutoServiceInitializer.isRegistered(Cache::class))
        assertEquals(1, AutoServiceInitializer.getAll(Cache::class).size)
        // DebugTracer's DEBUG condition is unmet here, which matches what ServiceLocatorTest
        // expects for DEBUG.
        assertFalse(AutoServiceInitializer.isRegistered(Tracer::class))
    }
}
