package com.zensabex.processor.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * 模块配置声明注解
 *
 * 用于声明模块的配置来源，支持以下内容：
 * 1. 配置文件 - 模块读取的配置文件
 * 2. 配置前缀 - 模块配置项的键前缀
 * 3. 是否必需 - 缺少配置时模块是否可用
 * 4. 描述信息 - 配置的说明
 *
 * 使用示例：
 * ```
 * @ModuleConfiguration(
 *     configFile = "network.properties",
 *     prefix = "network",
 *     required = false
 * )
 * class MyModuleDescriptor {
 *     // ...
 * }
 * ```
 *
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
public annotation class ModuleConfiguration(
    /**
     * 配置文件
     */
    val configFile: String = "",

    /**
     * 配置项前缀
     */
    val prefix: String = "",

    /**
     * 配置是否必需
     */
    val required: Boolean = true,

    /**
     * 配置的描述
     */
    val description: String = ""
)
