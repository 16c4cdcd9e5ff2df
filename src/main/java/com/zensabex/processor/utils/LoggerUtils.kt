/*
 * Sends tagged log lines to the KSP logger once one has been set, and otherwise to standard output
 * and standard error. Every helper here ends up in one of debug, info, warn or error, so changing
 * where logs go means changing only those four. Each of the four reads the volatile logger into a
 * local, which lets the null check and the call see the same value.
 */
package com.zensabex.processor.utils

import com.google.devtools.ksp.processing.KSPLogger

/**
 * 日志工具类
 *
 * 编译期：设置KSPLogger后，日志按级别输出到KSPLogger
 * 运行期：未设置KSPLogger时，日志输出到标准输出，警告和错误输出到标准错误
 *
 * 错误只作为警告交给KSPLogger，不会单独导致构建失败；需要构建失败时由调用方调用KSPLogger.error
 */
object LoggerUtils {

    /**
     * This tag is prefixed to every line in both KSP and console output, which is why tests match
     * log lines by their ending.
     */
    private const val TAG = "[ServiceRegistry]"

    /** 当前轮次的KSP日志器，运行期为null */
    @Volatile
    private var kspLogger: KSPLogger? = null

    /**
     * 设置KSP日志器，处理器在每一轮开始时调用
     */
    fun setKSPLogger(logger: KSPLogger) {
        // Nothing in this object clears the logger again, so once it is set every later call goes
        // to KSP.
        kspLogger = logger
    }

    fun logInfo(message: String) = info(message)

    fun logWarn(message: String) = warn(message)

    fun debug(message: String) {
        // The local copy allows a smart cast on the mutable property; at this level debug maps to
        // KSP's logging call.
        val logger = kspLogger
        if (logger != null) logger.logging("$TAG $message") else println("$TAG [DEBUG] $message")
    }

    fun info(message: String) {
        val logger = kspLogger
        if (logger != null) logger.info("$TAG $message") else println("$TAG $message")
    }

    fun warn(message: String) {
        val logger = kspLogger
        if (logger != null) logger.warn("$TAG $message") else System.err.println("$TAG [WARN] $message")
    }

    /**
     * 输出错误信息，附带异常时一并输出堆栈
     */
    fun error(message: String, exception: Throwable? = null) {
        // When an exception is given, its full stack trace follows the message after a newline, so
        // one log entry carries both.
        val text = if (exception != null) "$message\n${exception.stackTraceToString()}" else message
        val logger = kspLogger
        // Under KSP, the [ERROR] marker is the only thing that separates these entries from
        // ordinary warnings.
        if (logger != null) logger.warn("$TAG [ERROR] $text") else System.err.println("$TAG [ERROR] $text")
    }

    /**
     * 输出异常详情（含堆栈）
     */
    fun errorDetails(exception: Throwable, context: String) {
        error("$context 异常详情: ${exception.message}", exception)
    }

    fun startProcess(name: String) {
        separator()
        info("开始: $name")
    }

    fun endProcess(name: String, durationMs: Long) {
        info("完成: $name，耗时 ${durationMs}ms")
        separator()
    }

    fun config(key: String, value: Any) {
        info("配置 $key = $value")
    }

    fun step(current: Int, total: Int, message: String) {
        info("步骤 [$current/$total] $message")
    }

    fun progress(current: Int, total: Int, message: String) {
        // Progress goes through debug, so under KSP it appears at the logging level rather than at
        // info.
        debug("进度 ($current/$total) $message")
    }

    fun statisticsInfo(statistics: Map<String, Any>) {
        info("统计信息:")
        statistics.forEach { (key, value) -> info("  $key: $value") }
    }

    fun validation(name: String, passed: Boolean, summary: String) {
        // A failed validation is logged as a warning, not through error.
        if (passed) info("$name 通过: $summary") else warn("$name 未通过: $summary")
    }

    fun serviceDiscovered(name: String, packageName: String) {
        info("发现服务: $name (包: $packageName)")
    }

    fun separator() {
        // Writes a line of 60 equals signs; startProcess puts one before its message and
        // endProcess puts one after.
        info("=".repeat(60))
    }

    fun fileOperation(operation: String, path: String) {
        info("$operation 文件: $path")
    }

    fun packageInference(kind: String, packageName: String) {
        info("包名推断 ($kind): $packageName")
    }

    fun generation(name: String, success: Boolean, details: String) {
        // A failed generation goes through error, which under KSP still arrives only as a warning.
        if (success) info("$name 生成成功: $details") else error("$name 生成失败: $details")
    }
}
