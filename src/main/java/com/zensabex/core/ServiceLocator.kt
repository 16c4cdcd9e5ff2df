/*
 * Keeps one process-wide registry that maps interface classes to registered objects, plus per-key
 * metadata that decides whether a lookup goes through a singleton cache. Registration and clear()
 * take the write side of a read-write lock, and lookups take the read side. Default factories are
 * stored separately, outside the lock, and clear() leaves them in place. A registration can be
 * gated by a condition string, checked by reading android.os.Build through reflection. A lookup
 * with fallback tries the registered object first and then the default factory.
 */
package com.zensabex.core

import com.zensabex.processor.utils.LoggerUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.reflect.KClass

/**
 * 服务定位器 - 提供依赖注入和服务管理能力
 */
object ServiceLocator {
    
    /**
     * One record exists per interface key, and a successful register() replaces it; get() reads
     * its singleton flag to pick the path, and isRegistered() looks only at whether a record
     * exists.
     */
    data class ServiceMetadata(
        val serviceClass: KClass<*>,
        val interfaceClass: KClass<*>,
        val singleton: Boolean,
        val priority: Int,
        val condition: String = ""
    )
    
    /**
     * Registered objects, keyed by the interface class they were registered under.
     */
    private val services = ConcurrentHashMap<KClass<*>, Any>()
    /**
     * Singleton cache filled from services on first lookup.
     */
    private val serviceInstances = ConcurrentHashMap<KClass<*>, Any>()
    private val serviceMetadata = ConcurrentHashMap<KClass<*>, ServiceMetadata>()
    private val lock = ReentrantReadWriteLock()
    /**
     * Written without taking lock, and clear() does not empty it.
     */
    private val defaultImplementations = ConcurrentHashMap<KClass<*>, () -> Any>()
    
    /**
     * 注册服务
     */
    fun register(
        interfaceClass: KClass<*>,
        implementation: Any,
        singleton: Boolean = true,
        priority: Int = 0,
        condition: String = ""
    ) {
        lock.write {
            // An empty condition skips the check, and an unrecognised name passes, because
            // checkCondition returns true for it.
            if (condition.isNotEmpty() && !checkCondition(condition)) {
                LoggerUtils.logInfo("服务注册条件不满足: $interfaceClass, 条件: $condition")
                return
            }
            
            val existingMetadata = serviceMetadata[interfaceClass]
            if (existingMetadata != null && existingMetadata.priority < priority) {
                LoggerUtils.logInfo("服务已存在更高优先级实现: $interfaceClass")
                return
            }
            
            services[interfaceClass] = implementation
            // Dropping the cached entry makes the next singleton lookup return the newly
            // registered object instead of the earlier one.
            serviceInstances.remove(interfaceClass)
            serviceMetadata[interfaceClass] = ServiceMetadata(
                serviceClass = implementation::class,
                interfaceClass = interfaceClass,
                singleton = singleton,
                priority = priority,
                condition = condition
            )
            
            LoggerUtils.logInfo("服务注册成功: $interfaceClass -> ${implementation::class.simpleName}")
        }
    }
    
    /**
     * 获取服务实例
     */
    fun <T : Any> get(interfaceClass: KClass<T>): T? {
        lock.read {
            // Metadata decides presence: with no metadata record, null is returned even if
            // services holds an object.
            val metadata = serviceMetadata[interfaceClass] ?: return null
            
            return if (metadata.singleton) {
                // The first singleton lookup caches the registered object, and later lookups read
                // the cache; a replacing registration or clear() empties it.
                serviceInstances.getOrPut(interfaceClass) { 
                    services[interfaceClass] ?: return null
                } as T
            } else {
                services[interfaceClass] as T
            }
        }
    }
    
    /**
     * 获取服务实例 (别名方法)
     */
    fun <T : Any> getService(interfaceClass: KClass<T>): T? {
        return get(interfaceClass)
    }
    
    /**
     * 获取所有实现某接口的服务实例
     */
    fun <T : Any> getAll(interfaceClass: KClass<T>): List<T> {
        lock.read {
            return serviceMetadata.entries
                .filter { it.value.interfaceClass == interfaceClass }
                .mapNotNull { services[it.value.interfaceClass] as T? }
        }
    }
    
    /**
     * 检查服务是否已注册
     */
    fun isRegistered(interfaceClass: KClass<*>): Boolean {
        lock.read {
            return serviceMetadata.containsKey(interfaceClass)
        }
    }
    
    /**
     * 注册默认实现（兜底）
     */
    fun registerDefault(interfaceClass: KClass<*>, defaultFactory: () -> Any) {
        // A later call for the same key replaces the earlier factory.
        defaultImplementations[interfaceClass] = defaultFactory
        LoggerUtils.logInfo("注册默认兜底实现: $interfaceClass")
    }
    
    /**
     * 获取服务（带兜底）
     */
    fun <T : Any> getWithDefault(interfaceClass: KClass<T>): T? {
        // The factory runs on every call that finds no registration, and its result is not cached,
        // so each fallback call may produce a new object; the cast to T is unchecked.
        return get(interfaceClass) ?: defaultImplementations[interfaceClass]?.let { it.invoke() as T }
    }
    
    /**
     * 清除所有服务
     */
    fun clear() {
        // The write lock keeps readers from seeing services already emptied while metadata is
        // still present.
        lock.write {
            services.clear()
            serviceInstances.clear()
            serviceMetadata.clear()
            LoggerUtils.logInfo("清除所有服务")
        }
    }
    
    /**
     * 获取服务统计信息
     */
    fun getStatistics(): Map<String, Any> {
        lock.read {
            return mapOf(
                "totalServices" to services.size,
                "singletonServices" to serviceMetadata.values.count { it.singleton },
                "prototypeServices" to serviceMetadata.values.count { !it.singleton },
                "defaultImplementations" to defaultImplementations.size
            )
        }
    }
    
    private fun checkCondition(condition: String): Boolean {
        // Uppercasing lets "debug" and "Debug" match the same branch.
        return when (condition.uppercase()) {
            "DEBUG" -> {
                try {
                    val buildClass = Class.forName("android.os.Build")
                    val debugField = buildClass.getDeclaredField("DEBUG")
                    debugField.getBoolean(null)
                } catch (e: Exception) {
                    // Where android.os.Build cannot be loaded or has no DEBUG field, the DEBUG
                    // condition evaluates to false.
                    false
                }
            }
            "RELEASE" -> {
                try {
                    val buildClass = Class.forName("android.os.Build")
                    val debugField = buildClass.getDeclaredField("DEBUG")
                    !debugField.getBoolean(null)
                } catch (e: Exception) {
                    // In the same failure case, the RELEASE condition evaluates to true.
                    true
                }
            }
            else -> true
        }
    }
}
