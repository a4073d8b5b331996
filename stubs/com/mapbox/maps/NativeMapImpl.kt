// Stand-in for Mapbox's native map (the renderer is not rebuilt): a() only counts its calls.
package com.mapbox.maps

class NativeMapImpl {
    @JvmField var calls = 0

    companion object {
        @JvmStatic
        fun a(map: NativeMapImpl) {
            map.calls++
        }
    }
}
