/*
 * A process-wide registry keyed by module name keeps each module, its declared dependency names
 * and its configuration map in three concurrent maps, all guarded by one read-write lock.
 * Registration fills all three maps from the module's own info. Starting a module needs every
 * dependency to be registered and to report RUNNING, so callers must start dependencies first.
 * Status always comes from the module itself, because the manager stores no state of its own.
 * Configuration can be replaced without registering again, and cycle detection walks the
 * dependency map depth-first.
 */
package com.zensabex.core

import com.zensabex.processor.utils.LoggerUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * 模块管理器 - 负责管理SDK中的模块
 */
object ModuleManager {
    
    /**
     * Keyed by moduleInfo.name, so registering a second module under the same name replaces the
     * first one.
     */
    private val modules = ConcurrentHashMap<String, ModuleLifecycle>()
    /**
     * Dependency names are stored as declared and need not be registered themselves.
     */
    private val moduleDependencies = ConcurrentHashMap<String, List<String>>()
    private val moduleConfigurations = ConcurrentHashMap<String, Map<String, Any>>()
    /**
     * Mutating calls take the write lock and queries take the read lock, so a query never sees a
     * half-done registration.
     */
    private val lock = ReentrantReadWriteLock()
    
    /**
     * 注册模块
     */
    fun registerModule(module: ModuleLifecycle) {
        // All three maps are written inside one write lock, so readers see a module's entry
        // together with its dependencies and configuration.
        lock.write {
            val moduleInfo = module.getModuleInfo()
            modules[moduleInfo.name] = module
            moduleDependencies[moduleInfo.name] = moduleInfo.dependencies
            moduleConfigurations[moduleInfo.name] = moduleInfo.configuration
            LoggerUtils.logInfo("注册模块: ${moduleInfo.name} v${moduleInfo.version}")
        }
    }
    
    /**
     * 启动模块
     */
    fun startModule(moduleName: String): Boolean {
        return lock.write {
            // An unknown name returns false without logging anything.
            val module = modules[moduleName] ?: return@write false
            
            // 检查依赖是否满足
            if (!checkDependencies(moduleName)) {
                // For example, if B depends on A and A reports STARTING, starting B returns false.
                LoggerUtils.logWarn("模块 $moduleName 的依赖未满足")
                return@write false
            }
            
            // onModuleStart runs while the write lock is held, so other manager calls wait until
            // it returns. Any Exception it throws becomes false.
            try {
                module.onModuleStart()
                LoggerUtils.logInfo("模块 $moduleName 启动成功")
                true
            } catch (e: Exception) {
                LoggerUtils.error("模块 $moduleName 启动失败: ${e.message}")
                LoggerUtils.errorDetails(e, "模块启动")
                false
            }
        }
    }
    
    /**
     * 停止模块
     */
    fun stopModule(moduleName: String): Boolean {
        return lock.write {
            // Stopping does not check whether running modules still depend on this one.
            val module = modules[moduleName] ?: return@write false
            
            try {
                module.onModuleStop()
                LoggerUtils.logInfo("模块 $moduleName 停止成功")
                true
            } catch (e: Exception) {
                LoggerUtils.error("模块 $moduleName 停止失败: ${e.message}")
                LoggerUtils.errorDetails(e, "模块停止")
                false
            }
        }
    }
    
    /**
     * 获取模块状态
     */
    fun getModuleStatus(moduleName: String): ModuleStatus? {
        return lock.read {
            // An unregistered name gives null.
            modules[moduleName]?.getModuleStatus()
        }
    }
    
    /**
     * 获取所有模块状态
     */
    fun getAllModuleStatus(): Map<String, ModuleStatus> {
        return lock.read {
            // Returns a new map, so later registrations do not change it.
            modules.mapValues { it.value.getModuleStatus() }
        }
    }
    
    /**
     * 检查依赖是否满足
     */
    private fun checkDependencies(moduleName: String): Boolean {
        // This is only called from startModule, which already holds the write lock. A module with
        // no dependency entry counts as satisfied.
        val dependencies = moduleDependencies[moduleName] ?: return true
        
        // An empty list yields true, and a name that was never registered yields false.
        return dependencies.all { dependency ->
            modules.containsKey(dependency) && 
            modules[dependency]?.getModuleStatus() == ModuleStatus.RUNNING
        }
    }
    
    /**
     * 获取模块配置
     */
    fun getModuleConfiguration(moduleName: String): Map<String, Any>? {
        return lock.read {
            moduleConfigurations[moduleName]
        }
    }
    
    /**
     * 动态更新模块配置
     */
    fun updateModuleConfiguration(moduleName: String, configuration: Map<String, Any>) {
        lock.write {
            // This also stores configuration for an unregistered name. A later registerModule
            // overwrites it with the module's own configuration.
            moduleConfigurations[moduleName] = configuration
            LoggerUtils.logInfo("更新模块 $moduleName 的配置")
        }
    }
    
    /**
     * 获取模块依赖关系图
     */
    fun getDependencyGraph(): Map<String, List<String>> {
        return lock.read {
            // A shallow copy that callers can keep without holding the lock.
            moduleDependencies.toMap()
        }
    }
    
    /**
     * 检查循环依赖
     */
    fun hasCircularDependency(): Boolean {
        return lock.read {
            val visited = mutableSetOf<String>()
            val recursionStack = mutableSetOf<String>()
            
            // recursionStack holds the current path. For A→B and B→A, hasCycle(A) puts A on the
            // stack, visits B, then finds A still on the stack and returns true.
            fun hasCycle(module: String): Boolean {
                if (recursionStack.contains(module)) return true
                // A visited node that is not on the path was fully explored without finding a
                // cycle.
                if (visited.contains(module)) return false
                
                visited.add(module)
                recursionStack.add(module)
                
                val dependencies = moduleDependencies[module] ?: emptyList()
                for (dependency in dependencies) {
                    if (hasCycle(dependency)) return true
                }
                
                recursionStack.remove(module)
                return false
            }
            
            // Searches start only from registered modules, but they follow dependency names into
            // unregistered ones, which have no edges.
            modules.keys.any { hasCycle(it) }
        }
    }
}
