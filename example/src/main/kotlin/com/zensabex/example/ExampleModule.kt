/*
 * Holds only its own lifecycle state, which is UNINITIALIZED at creation, RUNNING after
 * onModuleStart and STOPPED after onModuleStop, and returns its info exactly as it was passed in.
 */
package com.zensabex.example

import com.zensabex.core.ModuleInfo
import com.zensabex.core.ModuleLifecycle
import com.zensabex.core.ModuleStatus

/**
 * 示例模块，启动后进入 RUNNING 状态
 */
class ExampleModule(private val info: ModuleInfo) : ModuleLifecycle {

    private var status = ModuleStatus.UNINITIALIZED

    override fun onModuleStart() {
        status = ModuleStatus.RUNNING
    }

    override fun onModuleStop() {
        status = ModuleStatus.STOPPED
    }

    override fun getModuleStatus() = status

    override fun getModuleInfo() = info
}
