// Stand-in for a platform-view class of Flutter's engine, which is not rebuilt: e() only records its flag.
package io.flutter.plugin.platform

class q_2 {
    @JvmField var lastFlag: Boolean? = null

    fun e(flag: Boolean) {
        lastFlag = flag
    }
}
