/*
 * Declares a greeting service with two annotated implementations. Smaller priority values win in
 * ServiceLocator, so a single lookup there returns the priority-1 FriendlyGreeter.
 */
package com.zensabex.example

import com.zensabex.processor.annotation.AutoRegisterService

/**
 * 问候服务
 */
interface Greeter {
    fun greet(name: String): String
}

/**
 * 默认问候实现（优先级数值较大）
 */
@AutoRegisterService(interfaceClass = Greeter::class, priority = 10, description = "默认问候")
class PoliteGreeter : Greeter {
    override fun greet(name: String) = "您好，$name"
}

/**
 * 优先问候实现（优先级数值较小，优先生效）
 */
@AutoRegisterService(interfaceClass = Greeter::class, priority = 1, description = "优先问候")
class FriendlyGreeter : Greeter {
    override fun greet(name: String) = "嗨，$name"
}
