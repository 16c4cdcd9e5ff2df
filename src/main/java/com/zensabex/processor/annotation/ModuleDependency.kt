package com.zensabex.processor.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.reflect.KClass

/**
 * 模块依赖声明注解
 *
 * 用于声明模块的依赖关系，支持以下类型：
 * 1. 模块级依赖 - 依赖其他模块
 * 2. 服务级依赖 - 依赖特定服务
 * 3. 版本约束 - 指定兼容的版本
 * 4. 可选依赖 - 标记非必需依赖
 * 5. 描述信息 - 依赖关系的说明
 *
 * 使用示例：
 * ```
 * // 方式1：模块级依赖
 * @ModuleDependency(
 *     modules = ["logging", "security"],
 *     version = "1.0.0"
 * )
 * class MyModuleDescriptor {
 *     // ...
 * }
 *
 * // 方式2：服务级依赖
 * @ModuleDependency(
 *     services = [LoggingService::class, ConfigurationService::class],
 *     optional = false
 * )
 * class MyModuleDescriptor {
 *     // ...
 * }
 *
 * // 方式3：混合依赖
 * @ModuleDependency(
 *     modules = ["base", "network"],
 *     services = [LoggingService::class],
 *     version = "2.0.0",
 *     description = "Main application module dependencies"
 * )
 * class MyModuleDescriptor {
 *     // ...
 * }
 * ```
 *
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
public annotation class ModuleDependency(
    /**
     * 依赖的模块名称列表
     */
    val modules: Array<String> = [],

    /**
     * 依赖的服务类型列表
     */
    val services: Array<KClass<*>> = [],

    /**
     * 版本约束
     */
    val version: String = "",

    /**
     * 是否为可选依赖
     */
    val optional: Boolean = false,

    /**
     * 依赖关系的描述
     */
    val description: String = ""
)
