/*
 * Module lifecycle states; only RUNNING satisfies a start dependency.
 */
package com.zensabex.core

/**
 * 模块状态枚举
 */
enum class ModuleStatus {
    UNINITIALIZED,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    ERROR
}
