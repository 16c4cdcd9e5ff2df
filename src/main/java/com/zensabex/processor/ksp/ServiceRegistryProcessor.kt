/*
 * Runs as a KSP symbol processor that turns annotated classes into a generated registry source
 * file and META-INF/services entries. Each process call scans classes carrying AutoRegisterService
 * and splits them into services, whose interfaceClass is a type other than kotlin.Any, and module
 * markers. When enabled, it also reads ModuleDependency, ModuleConfiguration and ModuleVersion
 * data into instance lists that are never cleared. ServiceRegistryGenerator builds the registry
 * once per processor instance, and it is written through the CodeGenerator as an aggregating
 * output over the source files collected in contributedFiles. Constructor options choose the
 * target package, class name and which steps run.
 */
package com.zensabex.processor.ksp

import com.zensabex.processor.utils.LoggerUtils
import com.zensabex.processor.validation.ServiceErrorReporter
import com.zensabex.processor.validation.ServiceValidator
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFile
import com.google.devtools.ksp.symbol.KSType
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.ksp.writeTo
import kotlin.io.FileAlreadyExistsException

/**
 * 服务注册表处理器
 * 在编译时自动生成ServiceRegistry代码，集成AutoRegisterService注解
 * 基于KSP架构
 */
class ServiceRegistryProcessor(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger,
    private val options: Map<String, String>
) : SymbolProcessor {
    
    /**
     * The fully qualified name is used only to ask the resolver for annotated symbols; the scan
     * then matches the annotation on each class by its short name "AutoRegisterService" alone.
     */
    companion object {
        /** AutoRegisterService注解的完整类名常量 */
        private const val AUTO_REGISTER_SERVICE_ANNOTATION = "com.zensabex.processor.annotation.AutoRegisterService"
    }
    
    /**
     * 模块信息数据类
     */
    data class ModuleInfo(
        val moduleClass: String,
        val name: String,
        val description: String
    )
    
    /**
     * 模块依赖信息数据类
     */
    data class ModuleDependencyInfo(
        val moduleClass: String,
        val dependencies: List<String>,
        val services: List<String>,
        val version: String,
        val optional: Boolean,
        val description: String
    )
    
    /**
     * 模块配置信息数据类
     */
    data class ModuleConfigurationInfo(
        val moduleClass: String,
        val configFile: String,
        val prefix: String,
        val required: Boolean,
        val description: String
    )
    
    /**
     * 模块版本信息数据类
     */
    data class ModuleVersionInfo(
        val moduleClass: String,
        val version: String,
        val minCompatibleVersion: String,
        val maxCompatibleVersion: String,
        val description: String
    )
    
    /** 发现的服务实现列表 */
    private val services = mutableListOf<ServiceInfo>()
    /** 发现的服务模块列表 */
    private val modules = mutableListOf<ModuleInfo>()
    /** 模块依赖注册表 */
    private val moduleDependencies = mutableListOf<ModuleDependencyInfo>()
    /** 模块配置注册表 */
    private val moduleConfigurations = mutableListOf<ModuleConfigurationInfo>()
    /** 模块版本注册表 */
    private val moduleVersions = mutableListOf<ModuleVersionInfo>()
    /** 收集所有与生成输出相关的源文件，用于增量依赖 */
    private val contributedFiles = mutableSetOf<KSFile>()
    /** 是否已生成服务注册表（防止重复生成） */
    private var hasGenerated = false
    /** 服务验证器 */
    private val validator = ServiceValidator()
    /** 错误报告器 */
    private val errorReporter = ServiceErrorReporter(logger)
    
    // 配置选项
    /** 目标包名，用于生成的ServiceRegistry类 */
    private val serviceRegistryPackage = options["serviceRegistryPackage"] ?: ""
    /** 生成的ServiceRegistry类名 */
    private val serviceRegistryClassName = options["serviceRegistryClassName"] ?: "ServiceRegistry"
    /** 是否启用调试日志 */
    private val enableDebugLogging = options["enableDebugLogging"]?.toBoolean() ?: false
    /** 是否启用静态初始化 */
    private val enableStaticInitialization = options["enableStaticInitialization"]?.toBoolean() ?: true
    /** 是否启用默认值回退 */
    private val enableDefaultFallback = options["enableDefaultFallback"]?.toBoolean() ?: true
    /** 是否启用验证 */
    private val enableValidation = options["enableValidation"]?.toBoolean() ?: true
    /** 是否启用META-INF/services生成 */
    private val enableMetaInfServices = options["enableMetaInfServices"]?.toBoolean() ?: true
    /** 是否启用模块依赖处理 */
    private val enableModuleDependency = options["enableModuleDependency"]?.toBoolean() ?: true
    /** 是否启用模块生命周期管理 */
    private val enableModuleLifecycle = options["enableModuleLifecycle"]?.toBoolean() ?: true
    /** 是否启用懒加载 */
    private val enableLazyLoading = options["enableLazyLoading"]?.toBoolean() ?: false
    
    /**
     * 处理服务注册表
     * 主要流程：扫描注解 → 生成ServiceRegistry类
     * 
     * @param resolver KSP解析器
     * @return 剩余需要处理的符号列表
     */
    override fun process(resolver: Resolver): List<KSAnnotated> {
        // The start time is taken before any work so both the normal path and the exception path
        // can report how long this call took; each call times only itself, not earlier rounds.
        val startTime = System.currentTimeMillis()
        // The KSP logger must be handed to LoggerUtils before any other LoggerUtils call in this
        // method, since those calls print through it.
        LoggerUtils.setKSPLogger(logger)
        
        LoggerUtils.startProcess("FlexibleSDK服务注册表处理")
        // The logged flags come from the options map. A present value is parsed with toBoolean, so
        // only "true" in any letter case gives true and any other text gives false. A missing key
        // keeps the field's default; for example, enableValidation stays true when the option is
        // absent.
        LoggerUtils.config("enableDebugLogging", enableDebugLogging)
        LoggerUtils.config("enableValidation", enableValidation)
        LoggerUtils.config("enableStaticInitialization", enableStaticInitialization)
        LoggerUtils.config("serviceRegistryPackage", serviceRegistryPackage)
        LoggerUtils.config("serviceRegistryClassName", serviceRegistryClassName)
        
        // All steps run inside one try, so an exception from any scan or generation step,
        // including the one rethrown by generateServiceRegistryFile, stops the remaining steps of
        // this call. It is then only logged here, through LoggerUtils and the KSP logger, and
        // process itself does not throw.
        try {
            // 1. 扫描所有使用AutoRegisterService注解的类
            LoggerUtils.step(1, 5, "扫描 @AutoRegisterService 注解")
            scanAutoRegisterServiceAnnotations(resolver)
            
            // 2. 扫描模块相关注解
            if (enableModuleDependency || enableModuleLifecycle) {
                LoggerUtils.step(2, 5, "扫描模块注解")
                // Module annotations are scanned when either module flag is on;
                // enableModuleLifecycle is read nowhere else in this class.
                scanModuleAnnotations(resolver)
            }
            
            // 3. 验证服务实现
            if (enableValidation) {
                LoggerUtils.step(3, 5, "验证服务实现")
                // This pass runs after scanning and sees the services collected by all calls so
                // far, not only the current round; the per-class checks with ServiceValidator
                // already happened during scanning.
                validateServices()
            }
            
            // 4. 生成ServiceRegistry类（防止重复生成）
            if (!hasGenerated && (services.isNotEmpty() || modules.isNotEmpty())) {
                LoggerUtils.step(4, 5, "生成服务注册表")
                generateServiceRegistry()
                hasGenerated = true
            }
            
            // 5. 生成META-INF/services文件
            if (enableMetaInfServices && services.isNotEmpty()) {
                LoggerUtils.step(5, 5, "生成META-INF/services文件")
                // This step is not guarded by hasGenerated, so it runs on every call where the
                // services list is non-empty, each time with the whole accumulated list.
                generateMetaInfServices()
            }
            
            val duration = System.currentTimeMillis() - startTime
            LoggerUtils.endProcess("FlexibleSDK服务注册表处理", duration)
            
            // 输出统计信息
            val stats = mapOf(
                "发现服务数量" to services.size,
                "发现模块数量" to modules.size,
                "模块依赖数量" to moduleDependencies.size,
                "模块配置数量" to moduleConfigurations.size,
                "模块版本数量" to moduleVersions.size,
                "处理耗时(ms)" to duration,
                "验证启用" to enableValidation,
                "静态初始化" to enableStaticInitialization
            )
            // The counts are sizes of the accumulated lists, so after several calls they include
            // symbols from earlier rounds as well as this one.
            LoggerUtils.statisticsInfo(stats)
            
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            LoggerUtils.error("处理服务注册表时发生错误: ${e.message}")
            LoggerUtils.errorDetails(e, "服务注册表处理")
            logger.error("处理服务注册表时发生错误: ${e.message}")
        }
        
        // Returning an empty list defers nothing to a later round, so symbols skipped in this call
        // are not offered to the processor again.
        return emptyList()
    }
    
    /**
     * 扫描所有使用AutoRegisterService注解的类
     * 遍历所有符号，查找AutoRegisterService注解并提取服务信息
     * 
     * @param resolver KSP解析器
     */
    private fun scanAutoRegisterServiceAnnotations(resolver: Resolver) {
        LoggerUtils.info("开始扫描 @AutoRegisterService 注解...")
        
        // The resolver returns a Sequence. count() walks it here, the for loop walks it again, and
        // the progress call inside the loop calls count() once more for each class symbol.
        val symbols = resolver.getSymbolsWithAnnotation(AUTO_REGISTER_SERVICE_ANNOTATION)
        LoggerUtils.info("找到 ${symbols.count()} 个带有 @AutoRegisterService 注解的符号")
        
        var processedCount = 0
        var serviceCount = 0
        var moduleCount = 0
        
        for (symbol in symbols) {
            // Functions, properties and other non-class symbols carrying the annotation are logged
            // and skipped without being counted as processed, so the total given to the progress
            // log can exceed the final processed count.
            if (symbol !is KSClassDeclaration) {
                LoggerUtils.warn("跳过非类符号: $symbol")
                continue
            }
            
            // processedCount counts class symbols only; a class whose annotation is not found by
            // short name below still counts here but becomes neither a service nor a module.
            processedCount++
            LoggerUtils.progress(processedCount, symbols.count(), "处理: ${symbol.simpleName.asString()}")
            
            // 查找AutoRegisterService注解
            val annotation = symbol.annotations.firstOrNull {
                it.shortName.asString() == "AutoRegisterService"
            }
            // Only the first annotation whose short name is AutoRegisterService is read, so an
            // annotation with the same simple name from another package would be read instead if
            // it comes first.
            if (annotation != null) {
                // If interfaceClass is absent or its value is not a KSType, interfaceName is null
                // and the class goes to the module branch below. For example, interfaceClass =
                // Foo::class with Foo in package com.a binds the service to "com.a.Foo".
                val interfaceClass = annotation.arguments.firstOrNull { it.name?.asString() == "interfaceClass" }?.value as? KSType
                val interfaceName = interfaceClass?.declaration?.qualifiedName?.asString()
                
                // 提取其他注解参数
                val singleton = (annotation.arguments.firstOrNull { it.name?.asString() == "singleton" }?.value as? Boolean) ?: true
                // Each argument falls back when it is missing or has another type: singleton to
                // true, priority to 0, and condition, module and description to empty strings.
                // This way a bare annotation still yields a complete record.
                val priority = (annotation.arguments.firstOrNull { it.name?.asString() == "priority" }?.value as? Int) ?: 0
                val condition = (annotation.arguments.firstOrNull { it.name?.asString() == "condition" }?.value as? String) ?: ""
                val module = (annotation.arguments.firstOrNull { it.name?.asString() == "module" }?.value as? String) ?: ""
                val description = (annotation.arguments.firstOrNull { it.name?.asString() == "description" }?.value as? String) ?: ""
                
                // 根据是否定义interfaceClass区分服务（有）与模块（无）
                if (interfaceName != null && interfaceName != "kotlin.Any") {
                    // The kotlin.Any check treats interfaceClass = Any::class the same as no
                    // interface, so such a class is sent to the module branch.
                    LoggerUtils.info("处理服务实现: ${symbol.simpleName.asString()} -> $interfaceName")
                    
                    // 执行服务验证
                    if (enableValidation) {
                        LoggerUtils.debug("验证服务: ${symbol.simpleName.asString()}")
                        // The validator checks the class declaration itself. Its errors and
                        // warnings are logged and also reported against the symbol through
                        // errorReporter. The service is added to the list afterwards whether or
                        // not validation passed.
                        val validationResult = validator.validateService(symbol)
                        if (validationResult.hasErrors()) {
                            LoggerUtils.error("服务验证失败: ${symbol.simpleName.asString()}")
                            validationResult.errors.forEach { error ->
                                LoggerUtils.error("验证错误: $error")
                                errorReporter.reportValidationError(
                                    symbol,
                                    ServiceErrorReporter.ValidationError(
                                        "ServiceValidation",
                                        error,
                                        "请检查服务实现是否正确"
                                    )
                                )
                            }
                        }
                        if (validationResult.hasWarnings()) {
                            LoggerUtils.warn("服务验证警告: ${symbol.simpleName.asString()}")
                            validationResult.warnings.forEach { warning ->
                                LoggerUtils.warn("验证警告: $warning")
                                errorReporter.reportWarning(
                                    symbol,
                                    ServiceErrorReporter.Warning(
                                        "ServiceWarning",
                                        warning,
                                        "请考虑优化服务实现"
                                    )
                                )
                            }
                        }
                        
                        // The summary line uses isValid and errorSummary from the same result,
                        // after all individual errors and warnings have been reported.
                        LoggerUtils.validation("服务验证", validationResult.isValid, validationResult.errorSummary)
                    }
                    
                    // serviceClass falls back to an empty string when the class has no qualified
                    // name, such as a local or anonymous class; packageName is recorded for
                    // package inference.
                    services.add(
                        ServiceInfo(
                            serviceClass = symbol.qualifiedName?.asString() ?: "",
                            interfaceClass = interfaceName,
                            singleton = singleton,
                            priority = priority,
                            condition = condition,
                            module = module,
                            description = description,
                            packageName = symbol.packageName.asString()
                        )
                    )
                    
                    // A symbol from compiled code has no containing file, so it adds no source
                    // dependency. Files are kept in a set, so a file holding several annotated
                    // classes is recorded once.
                    symbol.containingFile?.let { file ->
                        contributedFiles.add(file)
                    }
                    
                    serviceCount++
                    LoggerUtils.serviceDiscovered(symbol.simpleName.asString(), symbol.packageName.asString())
                    LoggerUtils.debug("服务详情: singleton=$singleton, priority=$priority, condition='$condition', module='$module'")
                } else {
                    LoggerUtils.info("处理模块标记: ${symbol.simpleName.asString()}")
                    // The module name is the simple class name, so two marker classes with the
                    // same simple name in different packages share a name but keep distinct
                    // moduleClass values.
                    modules.add(
                        ModuleInfo(
                            moduleClass = symbol.qualifiedName?.asString() ?: "",
                            name = symbol.simpleName.asString(),
                            description = description
                        )
                    )
                    
                    symbol.containingFile?.let { file ->
                        contributedFiles.add(file)
                    }
                    
                    moduleCount++
                    LoggerUtils.info("发现服务模块: ${symbol.simpleName.asString()}")
                    LoggerUtils.debug("模块详情: description='$description'")
                }
            }
        }
        
        // The three counters cover only this call, while the lists keep everything from earlier
        // calls.
        LoggerUtils.info("扫描完成: 处理了 $processedCount 个符号，发现 $serviceCount 个服务，$moduleCount 个模块")
        LoggerUtils.separator()
    }
    
    /**
     * 遍历已收集的服务并计数
     * 每个已收集的服务都计为有效
     */
    private fun validateServices() {
        LoggerUtils.info("开始验证所有服务...")
        
        var validCount = 0
        var invalidCount = 0
        
        services.forEach { service ->
            LoggerUtils.debug("验证服务: ${service.serviceClass}")
            validCount++
        }
        
        LoggerUtils.info("服务验证完成: $validCount 个有效，$invalidCount 个无效")
    }
    
    /**
     * 扫描模块注解
     * 扫描ModuleDependency、ModuleConfiguration和ModuleVersion注解
     * 
     * @param resolver KSP解析器
     */
    private fun scanModuleAnnotations(resolver: Resolver) {
        // The three scans are independent of each other. Each appends to its own list and adds the
        // containing files of matched classes to contributedFiles.
        LoggerUtils.info("开始扫描模块注解...")
        
        // 扫描ModuleDependency注解
        scanModuleDependencyAnnotations(resolver)
        
        // 扫描ModuleConfiguration注解
        scanModuleConfigurationAnnotations(resolver)
        
        // 扫描ModuleVersion注解
        scanModuleVersionAnnotations(resolver)
        
        LoggerUtils.info("模块注解扫描完成")
    }
    
    /**
     * 扫描ModuleDependency注解
     * 
     * @param resolver KSP解析器
     */
    private fun scanModuleDependencyAnnotations(resolver: Resolver) {
        // Each module scan follows the same pattern: ask for the fully qualified annotation, keep
        // class declarations only, then read the annotation found by short name. Other annotated
        // symbols are dropped without a warning.
        val symbols = resolver.getSymbolsWithAnnotation("com.zensabex.processor.annotation.ModuleDependency")
        
        symbols.forEach { symbol ->
            if (symbol is KSClassDeclaration) {
                val annotation = symbol.annotations.firstOrNull {
                    it.shortName.asString() == "ModuleDependency"
                }
                
                if (annotation != null) {
                    // KSP passes array arguments as lists; any other value falls back to an empty
                    // list. The elements are kept as their toString text.
                    val dependencies = (annotation.arguments.firstOrNull { it.name?.asString() == "modules" }?.value as? List<*>)?.toList() ?: emptyList()
                    // This local services list shadows the class's services field inside this
                    // block; code added here that needs the collected services must write
                    // this.services.
                    val services = (annotation.arguments.firstOrNull { it.name?.asString() == "services" }?.value as? List<*>)?.toList() ?: emptyList()
                    val version = (annotation.arguments.firstOrNull { it.name?.asString() == "version" }?.value as? String) ?: ""
                    // optional defaults to false here, while version and description fall back to
                    // empty strings.
                    val optional = (annotation.arguments.firstOrNull { it.name?.asString() == "optional" }?.value as? Boolean) ?: false
                    val description = (annotation.arguments.firstOrNull { it.name?.asString() == "description" }?.value as? String) ?: ""
                    
                    // No check is made for an existing entry with the same moduleClass before
                    // appending.
                    moduleDependencies.add(ModuleDependencyInfo(
                        moduleClass = symbol.qualifiedName?.asString() ?: "",
                        dependencies = dependencies.map { it.toString() },
                        services = services.map { it.toString() },
                        version = version,
                        optional = optional,
                        description = description
                    ))
                    symbol.containingFile?.let { file ->
                        contributedFiles.add(file)
                    }
                    
                    LoggerUtils.info("发现模块依赖: ${symbol.simpleName.asString()}")
                }
            }
        }
    }
    
    /**
     * 扫描ModuleConfiguration注解
     * 
     * @param resolver KSP解析器
     */
    private fun scanModuleConfigurationAnnotations(resolver: Resolver) {
        val symbols = resolver.getSymbolsWithAnnotation("com.zensabex.processor.annotation.ModuleConfiguration")
        
        symbols.forEach { symbol ->
            if (symbol is KSClassDeclaration) {
                val annotation = symbol.annotations.firstOrNull {
                    it.shortName.asString() == "ModuleConfiguration"
                }
                
                if (annotation != null) {
                    val configFile = (annotation.arguments.firstOrNull { it.name?.asString() == "configFile" }?.value as? String) ?: ""
                    val prefix = (annotation.arguments.firstOrNull { it.name?.asString() == "prefix" }?.value as? String) ?: ""
                    // required defaults to true when the argument is missing, unlike optional in
                    // ModuleDependency, which defaults to false.
                    val required = (annotation.arguments.firstOrNull { it.name?.asString() == "required" }?.value as? Boolean) ?: true
                    val description = (annotation.arguments.firstOrNull { it.name?.asString() == "description" }?.value as? String) ?: ""
                    
                    moduleConfigurations.add(ModuleConfigurationInfo(
                        moduleClass = symbol.qualifiedName?.asString() ?: "",
                        configFile = configFile,
                        prefix = prefix,
                        required = required,
                        description = description
                    ))
                    symbol.containingFile?.let { file ->
                        contributedFiles.add(file)
                    }
                    
                    LoggerUtils.info("发现模块配置: ${symbol.simpleName.asString()}")
                }
            }
        }
    }
    
    /**
     * 扫描ModuleVersion注解
     * 
     * @param resolver KSP解析器
     */
    private fun scanModuleVersionAnnotations(resolver: Resolver) {
        val symbols = resolver.getSymbolsWithAnnotation("com.zensabex.processor.annotation.ModuleVersion")
        
        symbols.forEach { symbol ->
            if (symbol is KSClassDeclaration) {
                val annotation = symbol.annotations.firstOrNull {
                    it.shortName.asString() == "ModuleVersion"
                }
                
                if (annotation != null) {
                    // All four ModuleVersion strings fall back to empty, so a missing version is
                    // logged as "v" with nothing after it.
                    val version = (annotation.arguments.firstOrNull { it.name?.asString() == "version" }?.value as? String) ?: ""
                    val minCompatibleVersion = (annotation.arguments.firstOrNull { it.name?.asString() == "minCompatibleVersion" }?.value as? String) ?: ""
                    val maxCompatibleVersion = (annotation.arguments.firstOrNull { it.name?.asString() == "maxCompatibleVersion" }?.value as? String) ?: ""
                    val description = (annotation.arguments.firstOrNull { it.name?.asString() == "description" }?.value as? String) ?: ""
                    
                    moduleVersions.add(ModuleVersionInfo(
                        moduleClass = symbol.qualifiedName?.asString() ?: "",
                        version = version,
                        minCompatibleVersion = minCompatibleVersion,
                        maxCompatibleVersion = maxCompatibleVersion,
                        description = description
                    ))
                    symbol.containingFile?.let { file ->
                        contributedFiles.add(file)
                    }
                    
                    LoggerUtils.info("发现模块版本: ${symbol.simpleName.asString()} v$version")
                }
            }
        }
    }
    
    /**
     * 生成META-INF/services文件
     */
    private fun generateMetaInfServices() {
        LoggerUtils.info("开始生成META-INF/services文件...")
        
        // The output directory comes from the "outputDirectory" option, with a relative path as
        // fallback, and is handed to MetaInfServicesGenerator as a constructor argument rather
        // than going through the KSP CodeGenerator.
        val outputDirectory = options["outputDirectory"] ?: "generated/source/ksp"
        // Cleanup runs before both generate calls, and both generate calls receive the full
        // accumulated services list.
        val generator = MetaInfServicesGenerator(outputDirectory)
        
        // 清理旧文件
        generator.cleanupOldFiles()
        
        // 生成服务文件
        generator.generateServiceFiles(services)
        generator.generateServiceProviderFiles(services)
        
        LoggerUtils.info("META-INF/services文件生成完成")
    }
    
    /**
     * 生成ServiceRegistry类
     * 使用ServiceRegistryGenerator生成服务注册表类
     */
    private fun generateServiceRegistry() {
        LoggerUtils.info("开始生成服务注册表...")
        
        // A configured package always wins. Only an empty serviceRegistryPackage, which is the
        // default, leads to inference from the services' packages.
        val packageName = when {
            serviceRegistryPackage.isNotEmpty() -> {
                LoggerUtils.info("使用配置的包名: $serviceRegistryPackage")
                serviceRegistryPackage
            }
            else -> {
                val inferredPackage = inferPackageName()
                LoggerUtils.packageInference("自动推断", inferredPackage)
                inferredPackage
            }
        }
        
        LoggerUtils.config("目标包名", packageName)
        LoggerUtils.config("类名", serviceRegistryClassName)
        LoggerUtils.config("服务数量", services.size)
        LoggerUtils.config("模块数量", modules.size)
        
        // The processor's records are copied field by field into the generator's own ServiceInfo
        // and ModuleInfo types. packageName is not passed on, and of the flags only
        // enableStaticInitialization reaches the generator.
        LoggerUtils.info("创建代码生成器...")
        
        val generator = ServiceRegistryGenerator(
            packageName = packageName,
            className = serviceRegistryClassName,
            services = services.map { service ->
                ServiceRegistryGenerator.ServiceInfo(
                    serviceClass = service.serviceClass,
                    interfaceClass = service.interfaceClass,
                    singleton = service.singleton,
                    priority = service.priority,
                    condition = service.condition,
                    module = service.module,
                    description = service.description
                )
            },
            modules = modules.map { module ->
                ServiceRegistryGenerator.ModuleInfo(
                    moduleClass = module.moduleClass,
                    name = module.name,
                    description = module.description
                )
            },
            enableStaticInitialization = enableStaticInitialization
        )
        
        val fileSpec = generator.generate()
        // outputPath is used only in log text; with package "com.a" and the default class name, it
        // reads "com.a.ServiceRegistry".
        val outputPath = "$packageName.$serviceRegistryClassName"
        
        LoggerUtils.fileOperation("生成", outputPath)
        // A write failure other than an existing file propagates out of here to the catch in
        // process, so the success logs below are skipped.
        generateServiceRegistryFile(packageName, serviceRegistryClassName, fileSpec)
        
        LoggerUtils.generation(
            "服务注册表",
            true,
            "包名: $packageName, 类名: $serviceRegistryClassName, 服务数量: ${services.size}, 模块数量: ${modules.size}, " +
                    "静态初始化: $enableStaticInitialization"
        )
        
        LoggerUtils.info("服务注册表生成完成: $outputPath")
    }
    
    /**
     * 生成服务注册表文件
     * 
     * @param packageName 包名
     * @param className 类名
     * @param fileSpec 文件规范
     */
    private fun generateServiceRegistryFile(
        packageName: String,
        className: String,
        fileSpec: FileSpec
    ) {
        LoggerUtils.info("生成服务注册表文件: $packageName.$className")
        
        // The lock is on this processor instance and covers the whole write, so two threads
        // calling this on the same instance write one after the other.
        synchronized(this) {
            try {
                // aggregating = true tells KSP that the output may depend on any source. The
                // contributedFiles array lists the files known to feed it, and at this point it
                // holds the files from every scan so far, including the module annotation scans.
                fileSpec.writeTo(
                    codeGenerator,
                    Dependencies(aggregating = true, *contributedFiles.toTypedArray())
                )
                LoggerUtils.info("文件生成成功: $packageName.$className")
            } catch (e: Exception) {
                // Only kotlin.io.FileAlreadyExistsException, the type imported above, is treated
                // as already written. return leaves the method, skipping the success log, and
                // process carries on with its later steps; hasGenerated is set after this call
                // either way.
                if (e is FileAlreadyExistsException) {
                    // 文件已存在，直接跳过
                    LoggerUtils.warn("文件已存在，跳过: $packageName.$className")
                    return
                } else {
                    LoggerUtils.error("文件生成失败: $packageName.$className")
                    LoggerUtils.errorDetails(e, "服务注册表文件生成")
                    // Any other failure is logged and rethrown unchanged. It ends up in the catch
                    // in process, which skips META-INF generation for that call.
                    throw e
                }
            }
        }
    }
    
    /**
     * 检查是否需要重新生成文件
     * 
     * @param packageName 包名
     * @param className 类名
     * @param newFileSpec 新的文件规范
     * @return 是否需要重新生成
     */
    private fun shouldRegenerateFile(
        packageName: String,
        className: String,
        newFileSpec: FileSpec
    ): Boolean {
        // Both paths return true, so the result never varies; the catch is reached only if one of
        // the debug log calls throws.
        return try {
            LoggerUtils.debug("检查文件生成需求: $packageName.$className")
            LoggerUtils.debug("文件需要生成: $packageName.$className")
            true // 总是重新生成
        } catch (e: Exception) {
            LoggerUtils.warn("检查文件状态失败，强制重新生成: $packageName.$className")
            LoggerUtils.warn("错误详情: ${e.message}")
            true
        }
    }
    
    /**
     * 处理文件已存在的情况
     * 由于KSP增量编译会处理，我们只需要跳过即可
     * 
     * @param packageName 包名
     * @param className 类名
     * @param fileSpec 文件规范
     */
    private fun handleFileAlreadyExists(
        packageName: String,
        className: String,
        fileSpec: FileSpec
    ) {
        // Only two lines are logged here and fileSpec is not read; the catch rethrows whatever the
        // logging throws.
        try {
            LoggerUtils.info("处理文件已存在情况: $packageName.$className")
            LoggerUtils.info("文件已存在，依赖KSP增量编译机制: $packageName.$className")
        } catch (e: Exception) {
            LoggerUtils.error("处理文件已存在失败: $packageName.$className")
            LoggerUtils.errorDetails(e, "文件已存在处理")
            throw e
        }
    }
    
    /**
     * 推断包名
     * 根据服务类的包名推断合适的包名
     * 
     * @return 推断出的包名
     */
    private fun inferPackageName(): String {
        // Only services are used, not modules. The package is the service class's own package,
        // so "com.a.x.Impl" gives "com.a.x" and a nested class "com.a.Outer.Inner" gives "com.a".
        val packages = services.map { service ->
            service.packageName
        }.distinct()
        
        // If all services share one package, such as "com.a.x", it is used as it stands. Services
        // in "com.a.x" and "com.a.y" go to findCommonPackage and give "com.a". With no services,
        // which happens when only module markers were found, the empty list gets the fallback
        // package. A single service in the root package gives "".
        return when {
            packages.size == 1 -> packages.first()
            else -> findCommonPackage(packages)
        }
    }
    
    /**
     * 查找公共包名
     * 从多个包名中找到公共的前缀
     * 
     * @param packages 包名列表
     * @return 公共包名
     */
    private fun findCommonPackage(packages: List<String>): String {
        // An empty list occurs when generation was triggered by module markers alone, since
        // modules are not used for inference.
        if (packages.isEmpty()) return "com.zensabex.generated"
        
        // The first package supplies the candidate segments; since every kept prefix must fit all
        // packages, starting from any other one would give the same result.
        val parts = packages.first().split(".")
        val commonParts = mutableListOf<String>()
        
        // Segments of the first package are taken while every package starts with the growing
        // prefix as whole segments. For example, "com.a.x" and "com.a.y" give "com.a", and
        // "com.app" and "com.application" give "com".
        for (i in parts.indices) {
            val prefix = parts.take(i + 1).joinToString(".")
            // Checking for equality or a following dot keeps the match on whole segments; a plain
            // startsWith would accept "com.app" as a prefix of "com.application".
            if (packages.all { it == prefix || it.startsWith("$prefix.") }) {
                commonParts.add(parts[i])
            } else {
                break
            }
        }
        
        // The fallback is used when the packages share no first segment, for example "com.a" and
        // "org.b", or when one of them is the root package "".
        return if (commonParts.isNotEmpty()) {
            commonParts.joinToString(".")
        } else {
            "com.zensabex.generated"
        }
    }
    
}
