/*
 * Describes one service source: its instance, served type, priority, condition, and availability.
 */
package com.zensabex.core

import kotlin.reflect.KClass

/**
 * 服务提供者接口
 */
interface ServiceProvider<T : Any> {
    fun getService(): T
    fun getServiceType(): KClass<*>
    fun getPriority(): Int
    fun getCondition(): String
    fun isAvailable(): Boolean
}
