/*
 * Declares a time source and a non-singleton implementation that returns the current system time
 * in milliseconds.
 */
package com.zensabex.example

import com.zensabex.processor.annotation.AutoRegisterService

/**
 * 时钟服务
 */
interface Clock {
    fun now(): Long
}

/**
 * 系统时钟（非单例）
 */
@AutoRegisterService(interfaceClass = Clock::class, singleton = false)
class SystemClock : Clock {
    override fun now() = System.currentTimeMillis()
}
