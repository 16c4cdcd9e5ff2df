package com.zensabex.core

/**
 * 模块信息
 */
data class ModuleInfo(
    val name: String,
    val version: String,
    val description: String,
    val dependencies: List<String> = emptyList(),
    val configuration: Map<String, Any> = emptyMap()
)
