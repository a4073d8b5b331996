// Stand-in for Mapbox's frame-rate manager (the renderer is not rebuilt): a() only counts its calls.
package com.mapbox.maps.renderer

class FpsManager {
    @JvmField var calls = 0

    companion object {
        @JvmStatic
        fun a(manager: FpsManager) {
            manager.calls++
        }
    }
}
