/*
 * Builds, with KotlinPoet, a Kotlin source file holding an object named className in packageName.
 * The object gets a registerServices function that calls com.zensabex.core.ServiceLocator.register
 * once for each service with a usable interface name. When enableStaticInitialization is true, it
 * also gets an init block that runs registerServices and logs the result through android.util.Log.
 * generate is the entry point: it assembles the object, logs the target name and returns the
 * FileSpec.
 */
package com.zensabex.processor.ksp

import com.zensabex.processor.utils.LoggerUtils
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.TypeSpec

/**
 * 服务注册表生成器
 * 专为Android SDK开发设计，生成编译时的服务注册表
 */
class ServiceRegistryGenerator(
    private val packageName: String,
    private val className: String,
    private val services: List<ServiceInfo>,
    private val modules: List<ModuleInfo>,
    private val enableStaticInitialization: Boolean = true
) {

    /**
     * 生成服务注册表文件
     */
    fun generate(): FileSpec {
        // The FileSpec is only built here and is returned for the caller to write.
        val fileSpec = FileSpec.builder(packageName, className)
            .addFileComment("""
                自动生成的服务注册表
                专为Android SDK开发设计
                @author Alex Doe
                @since 2025-01-27
            """.trimIndent())
            .addType(generateServiceRegistryClass())
            .build()
        
        LoggerUtils.logInfo("生成服务注册表: $packageName.$className")
        return fileSpec
    }

    /**
     * 生成服务注册表类
     */
    private fun generateServiceRegistryClass(): TypeSpec {
        // An object declaration makes the generated registry a single instance, so its init block
        // runs once, on first access.
        val classBuilder = TypeSpec.objectBuilder(className)
            .addKdoc("""
                自动生成的服务注册表
                专为Android SDK开发设计
            """.trimIndent())

        addServiceInfoMethods(classBuilder)
        
        // 生成服务注册方法
        addServiceRegistrationMethods(classBuilder)
        
        // 生成静态初始化块
        if (enableStaticInitialization) {
            // With this flag off, no init block is emitted, so registerServices runs only when
            // something calls it.
            addStaticInitializationBlock(classBuilder)
        }
        
        return classBuilder.build()
    }


    /**
     * 服务信息方法（当前不添加任何内容）
     */
    private fun addServiceInfoMethods(classBuilder: TypeSpec.Builder) {

    }

    /**
     * 添加服务注册方法
     */
    private fun addServiceRegistrationMethods(classBuilder: TypeSpec.Builder) {
        val registerServicesMethod = FunSpec.builder("registerServices")
            .addKdoc("注册所有服务到服务定位器")
            .addCode(CodeBlock.builder().apply {
                // Registration calls are emitted in list order, and services whose interfaceClass
                // is null, empty or "Any" are skipped. For example, "com.a.Foo" emits a call with
                // com.a.Foo::class, while null emits nothing.
                services.forEach { service ->
                    if (service.interfaceClass != null && service.interfaceClass != "Any" && service.interfaceClass.isNotEmpty()) {
                        add("// 注册服务: ${service.serviceClass}\n")
                        add("com.zensabex.core.ServiceLocator.register(\n")
                        // Both class names are spliced in as raw text rather than through %T, so
                        // no imports are added. The names must resolve from the generated package,
                        // and the implementation is created through a no-argument constructor
                        // call.
                        add("    interfaceClass = ${service.interfaceClass}::class,\n")
                        add("    implementation = ${service.serviceClass}(),\n")
                        add("    singleton = ${service.singleton},\n")
                        add("    priority = ${service.priority},\n")
                        // %S emits condition as an escaped string literal, unlike the other
                        // values, which are inserted as raw code.
                        add("    condition = %S\n", service.condition)
                        add(")\n\n")
                    }
                }
            }.build())
            .build()
        
        classBuilder.addFunction(registerServicesMethod)
    }

    /**
     * 添加静态初始化块
     */
    private fun addStaticInitializationBlock(classBuilder: TypeSpec.Builder) {
        val initBlock = CodeBlock.builder()
            .add("// 静态初始化块 - 自动注册服务\n")
            .add("try {\n")
            .add("    registerServices()\n")
            .add("    android.util.Log.d(\"ServiceRegistry\", \"静态初始化完成，注册了 ${services.size} 个服务\")\n")
            .add("} catch (e: Exception) {\n")
            .add("    android.util.Log.e(\"ServiceRegistry\", \"静态初始化失败: \${e.message}\", e)\n")
            .add("}\n")
            .build()
        
        // Because the catch is inside the init block, a failing registration is logged instead of
        // escaping from the object's initialization.
        classBuilder.addInitializerBlock(initBlock)
    }

    /**
     * 服务信息数据类
     */
    data class ServiceInfo(
        val serviceClass: String,
        val interfaceClass: String?,
        val singleton: Boolean,
        val priority: Int,
        val condition: String,
        val module: String,
        val description: String
    )

    /**
     * 模块信息数据类
     */
    data class ModuleInfo(
        val moduleClass: String,
        val name: String,
        val description: String
    )
}
