package com.zensabex.core

/**
 * 模块生命周期接口
 * 定义模块的标准生命周期方法
 */
interface ModuleLifecycle {
    /**
     * 模块启动时调用
     */
    fun onModuleStart()
    
    /**
     * 模块停止时调用
     */
    fun onModuleStop()
    
    /**
     * 获取模块状态
     */
    fun getModuleStatus(): ModuleStatus
    
    /**
     * 获取模块信息
     */
    fun getModuleInfo(): ModuleInfo
}
