/*
 * Finds every class on the JVM class path that carries @AutoRegisterService, builds an instance of
 * it and registers that instance with ServiceLocator under the interface named in the annotation.
 * Control runs from initialize through the class-path walk (directories and .jar files) to
 * scanClass, which loads each class, then registerService, which checks the annotation condition
 * and calls createServiceInstance. Lookups through get, isRegistered and getAll go straight to
 * ServiceLocator; only get triggers initialization first. The scan runs once under the object's
 * lock, and the initialized flag is set only after a scan that throws nothing, so a failed run is
 * retried on the next call.
 */
package com.zensabex.core

import com.zensabex.processor.annotation.AutoRegisterService
import com.zensabex.processor.utils.LoggerUtils
import java.io.File
import kotlin.reflect.KClass

/**
 * 自动服务初始化器
 * 基于 @AutoRegisterService 注解的自动服务注册
 */
object AutoServiceInitializer {
    
    /**
     * Volatile so that the lock-free check in get sees a value written inside the synchronized
     * initialize.
     */
    @Volatile
    private var isInitialized = false
    /**
     * Holds implementation classes, not interfaces, and is read only for the count in the
     * completion log; it is written only during the scan, which runs under the initialize lock.
     */
    private val registeredServices = mutableSetOf<KClass<*>>()
    
    /**
     * 初始化自动服务
     */
    @Synchronized
    fun initialize() {
        // Checked again under the lock, so two threads that both saw false in get scan only once.
        if (isInitialized) {
            LoggerUtils.logInfo("自动服务初始化器已初始化")
            return
        }
        
        LoggerUtils.logInfo("开始自动服务初始化...")
        
        try {
            // 扫描并注册带有@AutoRegisterService注解的服务
            scanAndRegisterAnnotatedServices()
            
            isInitialized = true
            LoggerUtils.logInfo("自动服务初始化完成，注册了 ${registeredServices.size} 个服务")
            
        } catch (e: Exception) {
            LoggerUtils.error("自动服务初始化失败: ${e.message}")
            LoggerUtils.errorDetails(e, "自动服务初始化")
        }
    }
    
    /**
     * 获取服务实例，未初始化时先自动初始化
     */
    fun <T : Any> get(interfaceClass: KClass<T>): T? {
        // If initialization failed, the flag stays false, so each later get triggers a new full
        // scan before the lookup.
        if (!isInitialized) {
            LoggerUtils.logWarn("自动服务初始化器未初始化，正在自动初始化...")
            initialize()
        }
        
        // The lookup runs even after a failed scan, returning whatever ServiceLocator already
        // holds.
        return ServiceLocator.getWithDefault(interfaceClass)
    }
    
    /**
     * 检查服务是否已注册
     */
    fun isRegistered(interfaceClass: KClass<*>): Boolean {
        return ServiceLocator.isRegistered(interfaceClass)
    }
    
    /**
     * 获取所有指定类型的服务
     */
    fun <T : Any> getAll(interfaceClass: KClass<T>): List<T> {
        return ServiceLocator.getAll(interfaceClass)
    }
    
    /**
     * 扫描并注册带有@AutoRegisterService注解的服务
     */
    private fun scanAndRegisterAnnotatedServices() {
        LoggerUtils.logInfo("开始扫描@AutoRegister注解的服务...")
        
        try {
            // 获取当前类路径
            val classPath = System.getProperty("java.class.path")
            if (classPath.isNullOrEmpty()) {
                LoggerUtils.logWarn("无法获取类路径，跳过自动扫描")
                return
            }
            
            // Splits on the platform separator (':' or ';'); each entry is a directory root or an
            // archive, and anything else is skipped.
            val classPathEntries = classPath.split(File.pathSeparator)
            
            for (entry in classPathEntries) {
                val file = File(entry)
                if (file.exists()) {
                    if (file.isDirectory) {
                        // An empty package name marks the class-path root, so
                        // "root/com/a/Foo.class" is read as "com.a.Foo".
                        scanDirectory(file, "")
                    } else if (file.name.endsWith(".jar")) {
                        scanJarFile(file)
                    }
                }
            }
            
        } catch (e: Exception) {
            LoggerUtils.error("扫描服务时发生错误: ${e.message}")
            LoggerUtils.errorDetails(e, "服务扫描")
        }
    }
    
    /**
     * 扫描目录
     */
    private fun scanDirectory(directory: File, packageName: String) {
        try {
            // listFiles returns null for an I/O error or a non-directory, in which case nothing is
            // scanned; a failing subdirectory is caught in its own recursive call, so its siblings
            // are still scanned.
            directory.listFiles()?.forEach { file ->
                when {
                    file.isDirectory -> {
                        val newPackageName = if (packageName.isEmpty()) {
                            file.name
                        } else {
                            "$packageName.${file.name}"
                        }
                        scanDirectory(file, newPackageName)
                    }
                    // Nested classes such as "Foo$Bar.class" become "pkg.Foo$Bar", a binary name
                    // that Class.forName accepts.
                    file.name.endsWith(".class") -> {
                        val className = if (packageName.isEmpty()) {
                            file.nameWithoutExtension
                        } else {
                            "$packageName.${file.nameWithoutExtension}"
                        }
                        scanClass(className)
                    }
                }
            }
        } catch (e: Exception) {
            LoggerUtils.logWarn("扫描目录失败: ${directory.absolutePath}, 错误: ${e.message}")
        }
    }
    
    /**
     * 扫描JAR文件
     */
    private fun scanJarFile(jarFile: File) {
        try {
            val jar = java.util.jar.JarFile(jarFile)
            try {
                val entries = jar.entries()
                
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    if (entry.name.endsWith(".class")) {
                        // For example, "com/a/Foo.class" gives "com.a.Foo". Only the ".class"
                        // suffix is removed.
                        val className = entry.name.removeSuffix(".class").replace('/', '.')
                        scanClass(className)
                    }
                }
            } finally {
                // Closes the archive even if iteration throws partway through.
                jar.close()
            }
        } catch (e: Exception) {
            LoggerUtils.logWarn("扫描JAR文件失败: ${jarFile.absolutePath}, 错误: ${e.message}")
        }
    }
    
    /**
     * 扫描单个类
     */
    private fun scanClass(className: String) {
        try {
            // Class.forName(String) also runs the class's static initializer, so scanning can have
            // side effects for every class on the path.
            val clazz = Class.forName(className)
            
            // 检查是否有@AutoRegisterService注解
            val serviceAnnotation = clazz.getAnnotation(AutoRegisterService::class.java)
            if (serviceAnnotation != null) {
                registerService(clazz, serviceAnnotation)
            }
            
        } catch (e: Exception) {
            // 忽略无法加载的类
        } catch (e: LinkageError) {
            // 忽略无法链接或初始化的类（如 NoClassDefFoundError、ExceptionInInitializerError）
        }
    }
    
    /**
     * 注册服务
     */
    private fun registerService(clazz: Class<*>, annotation: AutoRegisterService) {
        try {
            // 检查条件
            if (annotation.condition.isNotEmpty() && !checkCondition(annotation.condition)) {
                LoggerUtils.logInfo("服务注册条件不满足: ${clazz.simpleName}, 条件: ${annotation.condition}")
                return
            }
            
            // 创建服务实例
            val serviceInstance = createServiceInstance(clazz)
            if (serviceInstance == null) {
                LoggerUtils.logWarn("无法创建服务实例: ${clazz.simpleName}")
                return
            }
            
            // 注册到服务定位器
            ServiceLocator.register(
                interfaceClass = annotation.interfaceClass,
                implementation = serviceInstance,
                singleton = annotation.singleton,
                priority = annotation.priority,
                condition = annotation.condition
            )
            
            // Reached only after ServiceLocator.register returns without throwing, so the count
            // covers only successful registrations.
            registeredServices.add(clazz.kotlin)
            LoggerUtils.logInfo("自动注册服务成功: ${clazz.simpleName} -> ${annotation.interfaceClass.simpleName}")
            
        } catch (e: Exception) {
            LoggerUtils.error("注册服务失败: ${clazz.simpleName}, 错误: ${e.message}")
            LoggerUtils.errorDetails(e, "服务注册")
        }
    }
    
    /**
     * 创建服务实例
     */
    private fun createServiceInstance(clazz: Class<*>): Any? {
        return try {
            // 尝试创建实例
            clazz.getDeclaredConstructor().newInstance()
        } catch (e: Exception) {
            try {
                // 如果无参构造函数失败，尝试使用依赖注入
                val constructors = clazz.declaredConstructors
                if (constructors.isNotEmpty()) {
                    // Class.getDeclaredConstructors returns constructors in no particular order,
                    // so which constructor is chosen for a class with several is not fixed.
                    val firstConstructor = constructors[0]
                    val paramTypes = firstConstructor.parameterTypes
                    // Every parameter type must already resolve through ServiceLocator; one
                    // missing type throws, and the outer catch turns that into null, so a
                    // dependency must be registered before its dependent is scanned.
                    val args = paramTypes.map { paramType ->
                        ServiceLocator.get(paramType.kotlin) 
                            ?: throw IllegalStateException("无法解析依赖: ${paramType.kotlin}")
                    }.toTypedArray()
                    
                    firstConstructor.newInstance(*args)
                } else {
                    null
                }
            } catch (e2: Exception) {
                LoggerUtils.logWarn("无法创建服务实例: ${clazz.simpleName}, 错误: ${e2.message}")
                null
            }
        }
    }
    
    /**
     * 检查条件
     */
    private fun checkCondition(condition: String): Boolean {
        // Matching ignores case, so "debug" behaves like "DEBUG"; any other non-empty value, such
        // as "TEST", always passes.
        return when (condition.uppercase()) {
            "DEBUG" -> {
                try {
                    val debugField = Class.forName("android.os.Build").getDeclaredField("DEBUG")
                    debugField.getBoolean(null)
                } catch (e: Exception) {
                    // When android.os.Build or its DEBUG field cannot be read, as on a plain JVM,
                    // DEBUG services are skipped.
                    false
                }
            }
            "RELEASE" -> {
                try {
                    val debugField = Class.forName("android.os.Build").getDeclaredField("DEBUG")
                    !debugField.getBoolean(null)
                } catch (e: Exception) {
                    // Under the same failure, RELEASE services are registered, so off Android the
                    // default is release behaviour.
                    true
                }
            }
            else -> true
        }
    }
}
