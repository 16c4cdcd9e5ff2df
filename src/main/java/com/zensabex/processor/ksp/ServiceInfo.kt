package com.zensabex.processor.ksp

/**
 * 服务信息数据类
 *
 * 用于存储单个服务的完整信息
 *
 * @param serviceClass 服务实现类的全限定名
 * @param interfaceClass 服务接口的全限定名
 * @param singleton 是否为单例模式
 * @param priority 服务优先级
 * @param condition 平台条件
 * @param module 所属模块名称
 * @param description 服务描述
 * @param packageName 服务实现类所在的包名
 */
data class ServiceInfo(
    val serviceClass: String,
    val interfaceClass: String?,
    val singleton: Boolean,
    val priority: Int,
    val condition: String,
    val module: String,
    val description: String,
    val packageName: String
)
