// 替身（stand-in）：Android 的 android.util.Log 在普通 JVM 上不存在。
// Android 是宿主平台，不在此重建；这里只提供生成的 ServiceRegistry 调用的两个成员，
// 把 tag 和消息打印出来，供示例等非 Android 的使用方编译和运行。
package android.util

object Log {

    fun d(tag: String, msg: String): Int {
        println("D/$tag: $msg")
        return 0
    }

    fun e(tag: String, msg: String, tr: Throwable): Int {
        System.err.println("E/$tag: $msg")
        tr.printStackTrace()
        return 0
    }
}
