package com.zensabex.processor.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.reflect.KClass

/**
 * 自动注册服务注解
 *
 * 用于标记需要自动注册的服务类。
 *
 * 使用示例：
 * ```
 * interface UserService {
 *     suspend fun getUser(id: String): User
 * }
 *
 * @AutoRegisterService(
 *     interfaceClass = UserService::class,
 *     singleton = true,
 *     priority = 10,
 *     condition = "com.debug"
 * )
 * class UserServiceImpl : UserService {
 *     override suspend fun getUser(id: String): User {
 *         // 实现逻辑
 *     }
 * }
 * ```
 *
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
public annotation class AutoRegisterService(
    /**
     * 服务接口类型
     */
    val interfaceClass: KClass<*> = Any::class,

    /**
     * 是否为单例模式
     */
    val singleton: Boolean = true,

    /**
     * 服务优先级
     */
    val priority: Int = 0,

    /**
     * 平台条件
     */
    val condition: String = "",

    /**
     * 指定所属模块名称
     */
    val module: String = "",

    /**
     * 服务描述
     */
    val description: String = ""
)
