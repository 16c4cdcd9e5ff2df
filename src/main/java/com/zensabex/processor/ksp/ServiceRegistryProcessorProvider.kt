/*
 * Gives KSP a factory that creates a ServiceRegistryProcessor from the environment's code
 * generator, logger and processor options, passing each of them unchanged.
 */
package com.zensabex.processor.ksp

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

/**
 * 服务注册表处理器提供者
 */
class ServiceRegistryProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return ServiceRegistryProcessor(
            environment.codeGenerator,
            environment.logger,
            environment.options
        )
    }
}
