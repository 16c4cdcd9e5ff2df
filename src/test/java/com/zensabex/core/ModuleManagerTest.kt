/*
 * Exercises the global ModuleManager. A module with a dependency starts only after that dependency
 * is running, and statuses and configuration can be read and updated. A cycle among registered
 * modules is reported. Both tests register into the same shared manager under distinct names, and
 * the second one restores an acyclic graph before it ends so it cannot affect the other.
 */
package com.zensabex.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** R4: ModuleManager */
class ModuleManagerTest {

    /**
     * Status changes only in onModuleStart and onModuleStop, so the asserted statuses show which
     * callbacks the manager actually made.
     */
    class TestModule(private val info: ModuleInfo) : ModuleLifecycle {
        private var status = ModuleStatus.UNINITIALIZED
        override fun onModuleStart() { status = ModuleStatus.RUNNING }
        override fun onModuleStop() { status = ModuleStatus.STOPPED }
        override fun getModuleStatus() = status
        override fun getModuleInfo() = info
    }

    @Test
    fun moduleStartsOnlyOnceItsDependencyIsRunning() {
        ModuleManager.registerModule(TestModule(ModuleInfo("storage", "1.0", "", configuration = mapOf("path" to "/tmp"))))
        ModuleManager.registerModule(TestModule(ModuleInfo("sync", "1.0", "", listOf("storage"))))

        // storage is registered but not RUNNING, so sync is refused; its start callback never runs
        // and it stays UNINITIALIZED.
        assertFalse(ModuleManager.startModule("sync"))
        assertEquals(ModuleStatus.UNINITIALIZED, ModuleManager.getModuleStatus("sync"))
        // Starting an unregistered name returns false rather than throwing.
        assertFalse(ModuleManager.startModule("missing"))

        assertTrue(ModuleManager.startModule("storage"))
        assertTrue(ModuleManager.startModule("sync"))
        assertEquals(ModuleStatus.RUNNING, ModuleManager.getAllModuleStatus()["sync"])

        // Stopping storage is allowed even though sync, which depends on it, is still running.
        assertTrue(ModuleManager.stopModule("storage"))
        assertEquals(ModuleStatus.STOPPED, ModuleManager.getModuleStatus("storage"))
        assertNull(ModuleManager.getModuleStatus("missing"))

        assertEquals(mapOf("path" to "/tmp"), ModuleManager.getModuleConfiguration("storage"))
        // Configuration passed in ModuleInfo is returned as given, and an update is visible on the
        // next read.
        ModuleManager.updateModuleConfiguration("storage", mapOf("path" to "/var"))
        assertEquals(mapOf("path" to "/var"), ModuleManager.getModuleConfiguration("storage"))
        // The dependency graph maps each module name to its declared dependency list.
        assertEquals(listOf("storage"), ModuleManager.getDependencyGraph()["sync"])
    }

    @Test
    fun circularDependencyIsDetected() {
        ModuleManager.registerModule(TestModule(ModuleInfo("alpha", "1.0", "", listOf("beta"))))
        ModuleManager.registerModule(TestModule(ModuleInfo("beta", "1.0", "", listOf("gamma"))))
        // The chain alpha, beta, gamma ends in a module that is not yet registered, and a dangling
        // dependency by itself is not a cycle.
        assertFalse(ModuleManager.hasCircularDependency())

        ModuleManager.registerModule(TestModule(ModuleInfo("gamma", "1.0", "", listOf("alpha"))))
        // Registering gamma with a dependency on alpha closes the loop alpha, beta, gamma, alpha.
        assertTrue(ModuleManager.hasCircularDependency())

        // 恢复无环状态，避免影响其他测试
        ModuleManager.registerModule(TestModule(ModuleInfo("gamma", "1.0", "")))
        // This passes only because registering the same name again replaced gamma's old entry
        // together with its edge to alpha.
        assertFalse(ModuleManager.hasCircularDependency())
    }
}
