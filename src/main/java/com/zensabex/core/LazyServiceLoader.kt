/*
 * Wraps a java.util.ServiceLoader for one service type that is created only on first use, and
 * exposes it as a sequence, a list, a first match or an availability flag. Every accessor catches
 * exceptions, logs a warning and returns an empty or null result instead of throwing.
 */
package com.zensabex.core

import com.zensabex.processor.utils.LoggerUtils
import java.util.ServiceLoader
import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence

/**
 * 懒加载服务加载器
 * 支持 SDK 模块的按需加载
 */
class LazyServiceLoader<T : Any>(private val serviceClass: Class<T>) {
    
    /**
     * 懒加载服务实例
     */
    private val serviceLoader: ServiceLoader<T> by lazy {
        // Kotlin's lazy runs this block once, so the message appears only on first access unless
        // loading throws, in which case the next access retries.
        LoggerUtils.logInfo("懒加载服务: ${serviceClass.simpleName}")
        ServiceLoaderCompatibility.load(serviceClass)
    }
    
    /**
     * 获取服务实例序列
     */
    fun getServices(): Sequence<T> {
        return try {
            // The sequence is lazy, so this try covers only its creation; providers are
            // instantiated while the caller iterates, outside this catch.
            serviceLoader.asSequence()
        } catch (e: Exception) {
            LoggerUtils.logWarn("懒加载服务失败: ${serviceClass.simpleName}, ${e.message}")
            emptySequence()
        }
    }
    
    /**
     * 获取第一个服务实例
     */
    fun getFirstService(): T? {
        return try {
            serviceLoader.findFirst().orElse(null)
        } catch (e: Exception) {
            LoggerUtils.logWarn("获取第一个服务失败: ${serviceClass.simpleName}, ${e.message}")
            null
        }
    }
    
    /**
     * 获取所有服务实例
     */
    fun getAllServices(): List<T> {
        return try {
            serviceLoader.toList()
        } catch (e: Exception) {
            LoggerUtils.logWarn("获取所有服务失败: ${serviceClass.simpleName}, ${e.message}")
            emptyList()
        }
    }
    
    /**
     * 检查服务是否可用
     */
    fun isAvailable(): Boolean {
        return try {
            // Instantiates the first provider to answer, so a provider whose construction fails
            // makes this return false through the catch.
            serviceLoader.findFirst().isPresent
        } catch (e: Exception) {
            LoggerUtils.logWarn("检查服务可用性失败: ${serviceClass.simpleName}, ${e.message}")
            false
        }
    }
}
