package com.zensabex.processor.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * 模块版本声明注解
 *
 * 用于声明模块的版本信息，支持以下内容：
 * 1. 当前版本 - 模块自身的版本
 * 2. 最低兼容版本 - 可兼容的最低版本
 * 3. 最高兼容版本 - 可兼容的最高版本
 * 4. 描述信息 - 版本的说明
 *
 * 使用示例：
 * ```
 * @ModuleVersion(
 *     version = "2.1.0",
 *     minCompatibleVersion = "2.0.0",
 *     maxCompatibleVersion = "2.9.9"
 * )
 * class MyModuleDescriptor {
 *     // ...
 * }
 * ```
 *
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
public annotation class ModuleVersion(
    /**
     * 模块版本
     */
    val version: String = "",

    /**
     * 最低兼容版本
     */
    val minCompatibleVersion: String = "",

    /**
     * 最高兼容版本
     */
    val maxCompatibleVersion: String = "",

    /**
     * 版本的描述
     */
    val description: String = ""
)
