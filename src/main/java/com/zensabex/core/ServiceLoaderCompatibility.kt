/*
 * Wraps java.util.ServiceLoader and logs the service's simple name before each lookup. The load
 * variants hand back the lazy loader. The lookup helpers use the default load and turn any
 * Exception into null, an empty list or false, with a warning.
 */
package com.zensabex.core

import com.zensabex.processor.utils.LoggerUtils
import java.util.ServiceLoader

/**
 * ServiceLoader兼容层
 */
object ServiceLoaderCompatibility {
    
    /**
     * 加载服务实现
     */
    fun <T> load(serviceClass: Class<T>): ServiceLoader<T> {
        LoggerUtils.logInfo("加载服务: ${serviceClass.simpleName}")
        // Uses the thread context class loader, and providers are created only when iterated.
        return ServiceLoader.load(serviceClass)
    }
    
    /**
     * 加载已安装的服务实现
     */
    fun <T> loadInstalled(serviceClass: Class<T>): ServiceLoader<T> {
        LoggerUtils.logInfo("加载已安装服务: ${serviceClass.simpleName}")
        // Searches only the platform class loader, so providers on the application class path are
        // not found.
        return ServiceLoader.loadInstalled(serviceClass)
    }
    
    /**
     * 使用自定义类加载器加载服务
     */
    fun <T> load(serviceClass: Class<T>, classLoader: ClassLoader): ServiceLoader<T> {
        LoggerUtils.logInfo("使用自定义类加载器加载服务: ${serviceClass.simpleName}")
        return ServiceLoader.load(serviceClass, classLoader)
    }
    
    /**
     * 获取第一个可用的服务实现
     */
    fun <T> getService(serviceClass: Class<T>): T? {
        return try {
            // Creates only the first provider found, or returns null when there is none.
            load(serviceClass).findFirst().orElse(null)
        } catch (e: Exception) {
            LoggerUtils.logWarn("获取服务失败: ${serviceClass.simpleName}, ${e.message}")
            null
        }
    }
    
    /**
     * 获取所有可用的服务实现
     */
    fun <T> getAllServices(serviceClass: Class<T>): List<T> {
        return try {
            // Each call builds a new loader, so every provider is created again each time.
            load(serviceClass).toList()
        } catch (e: Exception) {
            LoggerUtils.logWarn("获取所有服务失败: ${serviceClass.simpleName}, ${e.message}")
            emptyList()
        }
    }
    
    /**
     * 检查服务是否可用
     */
    fun isServiceAvailable(serviceClass: Class<*>): Boolean {
        return try {
            // The first provider is instantiated just to test that one exists.
            load(serviceClass).findFirst().isPresent
        } catch (e: Exception) {
            LoggerUtils.logWarn("检查服务可用性失败: ${serviceClass.simpleName}, ${e.message}")
            false
        }
    }
}
