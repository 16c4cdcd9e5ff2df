package com.zensabex.example

import com.zensabex.processor.annotation.AutoRegisterService
import com.zensabex.processor.annotation.ModuleConfiguration
import com.zensabex.processor.annotation.ModuleDependency
import com.zensabex.processor.annotation.ModuleVersion

/**
 * 网络模块标记（未指定接口，作为模块处理）
 */
@AutoRegisterService(module = "network", description = "网络模块")
@ModuleDependency(modules = ["storage"], services = [Clock::class], version = "1.0.0")
@ModuleConfiguration(configFile = "network.properties", prefix = "network", required = false)
@ModuleVersion(version = "1.2.0", minCompatibleVersion = "1.0.0", maxCompatibleVersion = "1.9.9")
class NetworkModuleDescriptor
