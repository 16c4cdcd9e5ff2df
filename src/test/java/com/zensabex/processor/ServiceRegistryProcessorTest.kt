/*
 * Runs the KSP2 processor in-process over small source sets written to a temporary directory. It
 * then inspects the generated Kotlin registry, the META-INF/services files and the captured log.
 * Each call to process() builds its own run directory, passes every SymbolProcessorProvider found
 * through ServiceLoader, and returns a Run that also served as KSP's logger. The tests cover
 * package inference and the emitted register calls, options that rename the registry or switch
 * outputs off, build failure for unusable classes, and the module statistics.
 */
package com.zensabex.processor

import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSNode
import com.zensabex.processor.annotation.AutoRegisterService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.ServiceLoader

/** P1-P4: the processor run in-process by KSP2, found through its provider registration */
class ServiceRegistryProcessorTest {

    @TempDir
    lateinit var tempDir: File
    /**
     * This counter gives each process() call its own directory inside the shared temp dir, so
     * several runs in one test do not overwrite each other.
     */
    private var runs = 0

    /** 一次 KSP 运行：收集日志，并定位输出文件 */
    class Run(val out: File) : KSPLogger {
        val messages = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val errors = mutableListOf<String>()
        /**
         * process() sets this right after execute() returns; reading it before then throws, as it
         * does for any lateinit property.
         */
        lateinit var exitCode: KotlinSymbolProcessing.ExitCode
        /**
         * These paths mirror process(): generated Kotlin goes under out/kotlin, and services files
         * go under out/services through the outputDirectory option.
         */
        fun kotlin(path: String) = File(out, "kotlin/$path")
        fun service(name: String) = File(out, "services/META-INF/services/$name")
        /**
         * Both logging and info feed messages, so statistics lines are found whichever of the two
         * levels the processor uses; exceptions are collected as errors.
         */
        override fun logging(message: String, symbol: KSNode?) { messages += message }
        override fun info(message: String, symbol: KSNode?) { messages += message }
        override fun warn(message: String, symbol: KSNode?) { warnings += message }
        override fun error(message: String, symbol: KSNode?) { errors += message }
        override fun exception(e: Throwable) { errors += e.toString() }
    }

    private fun process(sources: Map<String, String>, options: Map<String, String> = emptyMap()): Run {
        // The increment happens before the value is read, so the first run uses run1, the second
        // run2, and so on.
        val dir = File(tempDir, "run${++runs}")
        val src = File(dir, "src")
        // Each key is a relative source path, and its parent directories are created before the
        // text is written.
        sources.forEach { (path, text) -> File(src, path).apply { parentFile.mkdirs() }.writeText(text) }
        val out = File(dir, "out")
        val config = KSPJvmConfig.Builder().apply {
            moduleName = "test"
            sourceRoots = listOf(src)
            projectBaseDir = dir
            outputBaseDir = out
            cachesDir = File(out, "caches")
            classOutputDir = File(out, "classes")
            kotlinOutputDir = File(out, "kotlin")
            javaOutputDir = File(out, "java")
            resourceOutputDir = File(out, "resources")
            languageVersion = "2.3"
            apiVersion = "2.3"
            jvmTarget = "17"
            jdkHome = File(System.getProperty("java.home"))
            // The only libraries are the jar holding the annotations and the Kotlin standard
            // library, which is enough for the test sources to resolve AutoRegisterService.
            libraries = listOf(AutoRegisterService::class.java, Unit::class.java)
                .map { File(it.protectionDomain.codeSource.location.toURI()) }
            // Per-test options are added after outputDirectory, and the right-hand map wins in
            // Kotlin's map plus, so a test could override the output directory.
            processorOptions = mapOf("outputDirectory" to File(out, "services").path) + options
        }.build()
        // Every provider visible on the test class path is handed to KSP, not only this
        // processor's provider.
        val providers = ServiceLoader.load(SymbolProcessorProvider::class.java).toList()
        return Run(out).apply { exitCode = KotlinSymbolProcessing(config, providers, this).execute() }
    }

    /**
     * A Greeter interface plus two implementations in different packages: Hello has priority 5 and
     * keeps the default singleton, while Hi has priority 1, is a prototype and carries a RELEASE
     * condition.
     */
    private val greeters = mapOf(
        "com/demo/api/Greeter.kt" to "package com.demo.api\ninterface Greeter",
        "com/demo/impl/Hello.kt" to """
            package com.demo.impl
            import com.zensabex.processor.annotation.AutoRegisterService
            @AutoRegisterService(interfaceClass = com.demo.api.Greeter::class, priority = 5)
            class Hello : com.demo.api.Greeter
        """.trimIndent(),
        "com/demo/extra/Hi.kt" to """
            package com.demo.extra
            import com.zensabex.processor.annotation.AutoRegisterService
            @AutoRegisterService(interfaceClass = com.demo.api.Greeter::class, priority = 1, singleton = false, condition = "RELEASE")
            class Hi : com.demo.api.Greeter
        """.trimIndent()
    )

    @Test
    fun registryRegistersEachServiceInTheInferredPackage() {
        // Both options are switched off, so the registry has no init block and no services
        // directory is written, as asserted below.
        val run = process(greeters, mapOf("enableStaticInitialization" to "false", "enableMetaInfServices" to "false"))

        assertEquals(KotlinSymbolProcessing.ExitCode.OK, run.exitCode, run.errors.joinToString())
        // Whitespace is collapsed so the checks do not depend on the generated layout. The
        // registry lands in com.demo, which every source package here starts with.
        val registry = run.kotlin("com/demo/ServiceRegistry.kt").readText().replace(Regex("\\s+"), " ")
        // Exactly one register call is expected for each of the two annotated classes.
        assertEquals(2, Regex("ServiceLocator.register\\(").findAll(registry).count())
        assertTrue(registry.contains("implementation = com.demo.impl.Hello(), singleton = true, priority = 5,"))
        assertTrue(registry.contains("implementation = com.demo.extra.Hi(), singleton = false, priority = 1, condition = \"RELEASE\""))
        assertFalse(registry.contains("init {"))
        assertFalse(File(run.out, "services").exists())

        // 条件按字符串字面量写入，引号与百分号被转义
        val quoted = process(mapOf("com/demo/Quoted.kt" to """
            package com.demo
            interface Api
            @com.zensabex.processor.annotation.AutoRegisterService(interfaceClass = Api::class, condition = "\"beta\" 50%")
            class Quoted : Api
        """.trimIndent()))
        assertEquals(KotlinSymbolProcessing.ExitCode.OK, quoted.exitCode, quoted.errors.joinToString())
        // In the generated file the quotes appear backslash-escaped and the percent sign appears
        // once, unchanged.
        assertTrue(quoted.kotlin("com/demo/ServiceRegistry.kt").readText().contains("condition = \"\\\"beta\\\" 50%\""))
    }

    @Test
    fun metaInfServicesListImplementationsByPriorityUnderTheConfiguredRegistry() {
        // The options replace both the inferred package com.demo and the default class name
        // ServiceRegistry seen in the previous test.
        val run = process(greeters, mapOf("serviceRegistryPackage" to "com.app", "serviceRegistryClassName" to "AppRegistry"))

        assertEquals(KotlinSymbolProcessing.ExitCode.OK, run.exitCode, run.errors.joinToString())
        val registry = run.kotlin("com/app/AppRegistry.kt").readText().replace(Regex("\\s+"), " ")
        // With static initialization left at its default, the object registers its services from
        // an init block, inside a try.
        assertTrue(registry.contains("object AppRegistry { init {") && registry.contains("try { registerServices()"))
        // Hi comes before Hello because priority 1 sorts ahead of 5, and the file has no newline
        // after its last entry.
        assertEquals("com.demo.extra.Hi\ncom.demo.impl.Hello", run.service("com.demo.api.Greeter").readText())
        // A services file is also written under each implementation's own name, ending in comment
        // lines for priority and singleton, a blank line and the class name.
        assertTrue(run.service("com.demo.impl.Hello").readText().endsWith("# Priority: 5\n# Singleton: true\n\ncom.demo.impl.Hello\n"))
    }

    @Test
    fun invalidServiceFailsTheBuildAndDefaultParameterWarns() {
        val broken = process(mapOf("com/demo/Broken.kt" to """
            package com.demo
            interface Api
            @com.zensabex.processor.annotation.AutoRegisterService(interfaceClass = Api::class)
            abstract class Broken : Api
            @com.zensabex.processor.annotation.AutoRegisterService(interfaceClass = Api::class)
            class NoDefaultConstructor : Api { constructor(name: String) }
        """.trimIndent()))
        // An abstract class, and a class with neither a no-argument nor a primary constructor, are
        // both reported as KSP errors in the same run, which gives PROCESSING_ERROR.
        assertEquals(KotlinSymbolProcessing.ExitCode.PROCESSING_ERROR, broken.exitCode)
        listOf("服务实现类不能是抽象类: Broken", "服务实现类 NoDefaultConstructor 必须有无参构造函数或主构造函数").forEach { message ->
            assertTrue(broken.errors.any { it.contains(message) }, broken.errors.joinToString())
        }

        val defaulted = process(mapOf("com/demo/Defaulted.kt" to """
            package com.demo
            interface Api
            @com.zensabex.processor.annotation.AutoRegisterService(interfaceClass = Api::class)
            class Defaulted(val name: String = "x") : Api
        """.trimIndent()))
        assertEquals(KotlinSymbolProcessing.ExitCode.OK, defaulted.exitCode, defaulted.errors.joinToString())
        // A constructor parameter with a default value is accepted with only a warning, and the
        // build still succeeds.
        assertTrue(defaulted.warnings.any { it.contains("构造函数参数 name 有默认值") }, defaulted.warnings.joinToString())
    }

    @Test
    fun moduleAnnotationsAreCountedInTheStatistics() {
        val run = process(mapOf("com/demo/NetworkModule.kt" to """
            package com.demo
            import com.zensabex.processor.annotation.*
            @AutoRegisterService(description = "网络模块")
            @ModuleDependency(modules = ["storage"], version = "1.0.0")
            @ModuleConfiguration(configFile = "network.properties", prefix = "network")
            @ModuleVersion(version = "1.2.0", minCompatibleVersion = "1.0.0")
            class NetworkModule
        """.trimIndent()))

        assertEquals(KotlinSymbolProcessing.ExitCode.OK, run.exitCode, run.errors.joinToString())
        // The class has no interfaceClass, so it counts as a module rather than a service, and
        // each module annotation is counted once; endsWith skips the logger's tag prefix.
        listOf("发现服务数量: 0", "发现模块数量: 1", "模块依赖数量: 1", "模块配置数量: 1", "模块版本数量: 1").forEach { line ->
            assertTrue(run.messages.any { it.endsWith(line) }, line)
        }
    }
}
