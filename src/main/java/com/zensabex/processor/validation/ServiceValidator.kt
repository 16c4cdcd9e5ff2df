/*
 * Checks KSP class declarations for use as services, interfaces and dependencies, and reports the
 * outcome as a ValidationResult. Each public method fills fresh error and warning lists. It turns
 * any thrown exception into an error and logs it, and sets isValid only when no error was added.
 * validateService runs the kind checks and then validateConstructor, which hands the primary
 * constructor to validateConstructorParameters. validateDependencies runs a one-level, name-based
 * cycle check before adding kind warnings for each dependency.
 */
package com.zensabex.processor.validation

import com.zensabex.processor.utils.LoggerUtils
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.Modifier

/**
 * 服务验证器，负责验证服务实现类的正确性
 */
class ServiceValidator {

    /**
     * 验证服务实现类
     */
    fun validateService(serviceClass: KSClassDeclaration): ValidationResult {
        // Errors decide validity; warnings are reported but never make the result invalid.
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        // The checks do not stop at the first failure, so one class can collect several errors.
        try {
            // 检查是否为抽象类
            if (Modifier.ABSTRACT in serviceClass.modifiers) {
                errors.add("服务实现类不能是抽象类: ${serviceClass.simpleName.asString()}")
            }

            // 检查是否为接口
            if (serviceClass.classKind == ClassKind.INTERFACE) {
                errors.add("服务实现类不能是接口: ${serviceClass.simpleName.asString()}")
            }

            // 检查是否为枚举
            if (serviceClass.classKind == ClassKind.ENUM_CLASS) {
                errors.add("服务实现类不能是枚举: ${serviceClass.simpleName.asString()}")
            }

            // 检查是否为注解
            if (serviceClass.classKind == ClassKind.ANNOTATION_CLASS) {
                errors.add("服务实现类不能是注解: ${serviceClass.simpleName.asString()}")
            }

            // 检查构造函数
            validateConstructor(serviceClass, errors, warnings)

        } catch (e: Exception) {
            // A thrown exception counts as an error, so the result comes back invalid, with the
            // exception message (possibly null) in the text.
            errors.add("验证服务时发生错误: ${e.message}")
            LoggerUtils.error("服务验证失败: ${serviceClass.simpleName.asString()}", exception = e)
        }

        return ValidationResult(
            isValid = errors.isEmpty(),
            errors = errors,
            warnings = warnings
        )
    }

    /**
     * 验证接口
     */
    fun validateInterface(interfaceClass: KSClassDeclaration): ValidationResult {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        try {
            // 检查是否为接口
            if (interfaceClass.classKind != ClassKind.INTERFACE) {
                errors.add("指定的接口类不是接口: ${interfaceClass.simpleName.asString()}")
            }

            // 检查是否有方法定义（不计 Any 的 equals、hashCode、toString）
            val methods = interfaceClass.getAllFunctions()
                .filter { it.parentDeclaration?.qualifiedName?.asString() != "kotlin.Any" }
            // Functions declared by kotlin.Any are filtered out by their parent's qualified name,
            // so an interface with only those members counts as empty. An empty interface is only
            // a warning, while a non-interface is an error.
            if (methods.count() == 0) {
                warnings.add("接口 ${interfaceClass.simpleName.asString()} 没有定义任何方法")
            }

        } catch (e: Exception) {
            errors.add("验证接口时发生错误: ${e.message}")
            LoggerUtils.error("接口验证失败: ${interfaceClass.simpleName.asString()}", exception = e)
        }

        return ValidationResult(
            isValid = errors.isEmpty(),
            errors = errors,
            warnings = warnings
        )
    }

    /**
     * 验证构造函数
     */
    private fun validateConstructor(
        serviceClass: KSClassDeclaration,
        errors: MutableList<String>,
        warnings: MutableList<String>
    ) {
        // This yields a list of zero or one constructor; other declarations are searched only when
        // there is no primary constructor.
        val constructors = serviceClass.primaryConstructor?.let { listOf(it) } ?: emptyList()

        if (constructors.isEmpty()) {
            // 如果没有主构造函数，检查是否有无参构造函数
            val hasNoArgConstructor = serviceClass.declarations
                .filterIsInstance<KSFunctionDeclaration>()
                .any { it.simpleName.asString() == "<init>" && it.parameters.isEmpty() }

            // Constructors are matched by the name "<init>"; without a primary one, only a
            // declared parameterless constructor passes.
            if (!hasNoArgConstructor) {
                errors.add("服务实现类 ${serviceClass.simpleName.asString()} 必须有无参构造函数或主构造函数")
            }
        } else {
            // 验证主构造函数
            val constructor = constructors.first()
            // Only the primary constructor's parameters are checked; any secondary constructors
            // are not looked at here.
            validateConstructorParameters(constructor, errors, warnings)
        }
    }

    /**
     * 验证构造函数参数
     */
    private fun validateConstructorParameters(
        constructor: KSFunctionDeclaration,
        errors: MutableList<String>,
        warnings: MutableList<String>
    ) {
        // Each parameter type is resolved, and a type whose string form contains "ERROR" is taken
        // as unresolved and gives an error naming the parameter. A null name prints as "null".
        for (parameter in constructor.parameters) {
            val parameterType = parameter.type.resolve()

            // 检查参数类型是否可解析
            if (parameterType.toString().contains("ERROR")) {
                errors.add("构造函数参数类型解析失败: ${parameter.name?.asString()}")
            }

            // 检查参数是否有默认值
            if (parameter.hasDefault) {
                // A default value only adds a warning, so the class stays valid.
                warnings.add("构造函数参数 ${parameter.name?.asString()} 有默认值，可能影响依赖注入")
            }
        }
    }

    /**
     * 验证依赖关系
     */
    fun validateDependencies(
        serviceClass: KSClassDeclaration,
        dependencies: List<KSClassDeclaration>
    ): ValidationResult {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        try {
            // 检查循环依赖
            val dependencyChain = mutableListOf<String>()
            // The chain starts empty, and when a cycle is found it keeps the names still on it,
            // which the message joins with " -> ".
            if (hasCircularDependency(serviceClass, dependencies, dependencyChain)) {
                errors.add("检测到循环依赖: ${dependencyChain.joinToString(" -> ")}")
            }

            // 检查依赖类型
            for (dependency in dependencies) {
                // Interface dependencies only add warnings; other kinds pass without a message.
                if (dependency.classKind == ClassKind.INTERFACE) {
                    // 依赖是接口，需要确保有实现类
                    warnings.add("依赖 ${dependency.simpleName.asString()} 是接口，需要确保有实现类")
                }
            }

        } catch (e: Exception) {
            errors.add("验证依赖关系时发生错误: ${e.message}")
            LoggerUtils.error("依赖验证失败: ${serviceClass.simpleName.asString()}", exception = e)
        }

        return ValidationResult(
            isValid = errors.isEmpty(),
            errors = errors,
            warnings = warnings
        )
    }

    /**
     * 检查循环依赖
     */
    private fun hasCircularDependency(
        serviceClass: KSClassDeclaration,
        dependencies: List<KSClassDeclaration>,
        chain: MutableList<String>
    ): Boolean {
        val serviceName = serviceClass.simpleName.asString()

        // Cycles are matched by simple name alone, so two different classes with the same simple
        // name count as one entry.
        if (serviceName in chain) {
            return true
        }

        // The name stays in the chain while its dependencies are checked, and is removed on return
        // unless a cycle was found.
        chain.add(serviceName)

        // Recursive calls receive an empty dependency list, so the check goes one level deep.
        // Example: for service A with dependencies [B, A], B is added and removed, then A is found
        // in the chain, and the reported chain is just "A".
        for (dependency in dependencies) {
            // 这里需要递归检查每个依赖的依赖
            // 简化实现，避免复杂的递归依赖分析
            if (hasCircularDependency(dependency, emptyList(), chain)) {
                return true
            }
        }

        // Removing the name on return means later sibling dependencies are compared only against
        // the current path.
        chain.remove(serviceName)
        return false
    }

    /**
     * 验证结果
     */
    data class ValidationResult(
        val isValid: Boolean,
        val errors: List<String>,
        val warnings: List<String>
    ) {
        /**
         * Both helpers read the lists directly, so they match isValid only when it was built from
         * errors.isEmpty(), as this class does.
         */
        fun hasErrors(): Boolean = errors.isNotEmpty()
        fun hasWarnings(): Boolean = warnings.isNotEmpty()

        /**
         * The summaries are rebuilt on each access and join the messages with ", ".
         */
        val errorSummary: String get() = if (errors.isEmpty()) {
            "验证通过"
        } else {
            "验证失败: ${errors.joinToString(", ")}"
        }

        val warningSummary: String get() = if (warnings.isEmpty()) {
            "无警告"
        } else {
            "警告: ${warnings.joinToString(", ")}"
        }
    }
}
