/*
 * Formats validation, compilation, warning and info records about a KSP class declaration into
 * multi-line messages and sends each message to two sinks: the KSP logger, attached to that
 * declaration, and LoggerUtils with a category prefix. Each public report method pairs with one
 * private builder that starts with the class's simple name. Only ValidationError carries a
 * severity that picks the log level; the other report methods use a fixed level. In the nested
 * data classes, an empty suggestion or code means that line is left out of the message.
 */
package com.zensabex.processor.validation

import com.zensabex.processor.utils.LoggerUtils
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration

/**
 * Holds no state besides the logger, so one instance can serve repeated reports.
 */
class ServiceErrorReporter(private val logger: KSPLogger) {

    fun reportValidationError(serviceClass: KSClassDeclaration, error: ValidationError) {
        val message = buildErrorMessage(serviceClass, error)

        // Severity defaults to ERROR, so a ValidationError built without one goes to logger.error,
        // which KSP treats as a failed processing round.
        when (error.severity) {
            ErrorSeverity.ERROR -> {
                logger.error(message, serviceClass)
                LoggerUtils.error("验证错误: $message")
            }
            ErrorSeverity.WARNING -> {
                logger.warn(message, serviceClass)
                LoggerUtils.logWarn("验证警告: $message")
            }
            ErrorSeverity.INFO -> {
                logger.info(message, serviceClass)
                LoggerUtils.logInfo("验证信息: $message")
            }
        }
    }

    /**
     * CompilationError has no severity, so it is always reported at error level.
     */
    fun reportCompilationError(serviceClass: KSClassDeclaration, error: CompilationError) {
        val message = buildCompilationErrorMessage(serviceClass, error)
        logger.error(message, serviceClass)
        LoggerUtils.error("编译错误: $message")
    }

    fun reportWarning(serviceClass: KSClassDeclaration, warning: Warning) {
        val message = buildWarningMessage(serviceClass, warning)
        logger.warn(message, serviceClass)
        LoggerUtils.logWarn("警告: $message")
    }

    fun reportInfo(serviceClass: KSClassDeclaration, info: Info) {
        val message = buildInfoMessage(serviceClass, info)
        logger.info(message, serviceClass)
        LoggerUtils.logInfo("信息: $message")
    }

    /**
     * Example: type "X", message "m", empty suggestion and code "E1" yield four lines (header,
     * type, description, code), with the suggestion line skipped.
     */
    private fun buildErrorMessage(serviceClass: KSClassDeclaration, error: ValidationError): String {
        return buildString {
            append("服务验证失败: ${serviceClass.simpleName.asString()}")
            append("\n错误类型: ${error.type}")
            append("\n错误描述: ${error.message}")
            if (error.suggestion.isNotEmpty()) {
                append("\n建议: ${error.suggestion}")
            }
            if (error.code.isNotEmpty()) {
                append("\n错误代码: ${error.code}")
            }
        }
    }

    private fun buildCompilationErrorMessage(serviceClass: KSClassDeclaration, error: CompilationError): String {
        return buildString {
            append("编译错误: ${serviceClass.simpleName.asString()}")
            append("\n错误类型: ${error.type}")
            append("\n错误描述: ${error.message}")
            if (error.suggestion.isNotEmpty()) {
                append("\n建议: ${error.suggestion}")
            }
            if (error.code.isNotEmpty()) {
                append("\n错误代码: ${error.code}")
            }
        }
    }

    /**
     * Warning has no code field, so unlike the error builders only the suggestion line is
     * optional.
     */
    private fun buildWarningMessage(serviceClass: KSClassDeclaration, warning: Warning): String {
        return buildString {
            append("警告: ${serviceClass.simpleName.asString()}")
            append("\n警告类型: ${warning.type}")
            append("\n警告描述: ${warning.message}")
            if (warning.suggestion.isNotEmpty()) {
                append("\n建议: ${warning.suggestion}")
            }
        }
    }

    /**
     * Info has no optional fields, so the result is always exactly three lines.
     */
    private fun buildInfoMessage(serviceClass: KSClassDeclaration, info: Info): String {
        return buildString {
            append("信息: ${serviceClass.simpleName.asString()}")
            append("\n信息类型: ${info.type}")
            append("\n信息描述: ${info.message}")
        }
    }

    /**
     * The builders test isNotEmpty, so a blank but non-empty suggestion or code still produces a
     * line.
     */
    data class ValidationError(
        val type: String,
        val message: String,
        val suggestion: String = "",
        val code: String = "",
        val severity: ErrorSeverity = ErrorSeverity.ERROR
    )

    data class CompilationError(
        val type: String,
        val message: String,
        val suggestion: String = "",
        val code: String = ""
    )

    data class Warning(
        val type: String,
        val message: String,
        val suggestion: String = ""
    )

    data class Info(
        val type: String,
        val message: String
    )

    /**
     * Only ValidationError reads this; it selects whether logger.error, warn or info is called.
     */
    enum class ErrorSeverity {
        ERROR, WARNING, INFO
    }
}
