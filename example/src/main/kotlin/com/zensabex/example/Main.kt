/*
 * Walks through the library in order. It first touches the generated registry object, then starts
 * two modules where network depends on storage. Next it clears the locator and refills it by a
 * class-path scan, and finally it reads implementations from the generated META-INF/services
 * files.
 */
package com.zensabex.example

import com.zensabex.core.AutoServiceInitializer
import com.zensabex.core.LazyServiceLoader
import com.zensabex.core.ModuleInfo
import com.zensabex.core.ModuleManager
import com.zensabex.core.ServiceLoaderCompatibility
import com.zensabex.core.ServiceLocator

/**
 * 示例入口：编译期生成的 ServiceRegistry 与运行期库一起使用
 */
fun main() {
    // 1. 首次访问生成的 ServiceRegistry，其初始化块注册所有服务
    println(">> ServiceRegistry: ${ServiceRegistry.javaClass.name}")
    println(">> ServiceLocator Greeter: ${ServiceLocator.get(Greeter::class)?.greet("世界")}")
    println(">> ServiceLocator statistics: ${ServiceLocator.getStatistics()}")

    // 2. 模块管理：network 依赖 storage
    ModuleManager.registerModule(ExampleModule(ModuleInfo("storage", "1.0.0", "存储模块")))
    ModuleManager.registerModule(ExampleModule(ModuleInfo("network", "1.2.0", "网络模块", listOf("storage"))))
    // This is expected to print false, because storage is registered but not yet running; the
    // later network call succeeds once storage has started.
    println(">> start network before storage: ${ModuleManager.startModule("network")}")
    println(">> start storage: ${ModuleManager.startModule("storage")}")
    println(">> start network: ${ModuleManager.startModule("network")}")
    println(">> module status: ${ModuleManager.getAllModuleStatus().toSortedMap()}")
    println(">> circular dependency: ${ModuleManager.hasCircularDependency()}")

    // 3. 清空后通过类路径扫描重新注册
    ServiceLocator.clear()
    AutoServiceInitializer.initialize()
    println(">> AutoServiceInitializer Greeter: ${AutoServiceInitializer.get(Greeter::class)?.greet("世界")}")
    println(">> AutoServiceInitializer Clock registered: ${AutoServiceInitializer.isRegistered(Clock::class)}")

    // 4. 通过生成的 META-INF/services 文件加载
    println(">> LazyServiceLoader: ${LazyServiceLoader(Greeter::class.java).getAllServices().map { it::class.simpleName }}")
    println(">> ServiceLoaderCompatibility first: ${ServiceLoaderCompatibility.getService(Greeter::class.java)?.let { it::class.simpleName }}")
}
