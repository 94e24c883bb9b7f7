package com.bratetra.plugins.geolocation

import m7.d_2

abstract class LocationRequestFactory {

    companion object {
        /**
         * Called when the service is created and on every restart, so each locator gets a fresh
         * request.
         */
        fun createRequest(option: WatchOption): d_2 {
            return buildRequest(option)
        }

        private fun buildRequest(option: WatchOption): d_2 {
            return d_2.b_2()
                .e(m7.e_2.b_2()
                    .d("需要定位功能实现景点导航")
                    .b())
                .g(true)
                .h(m7.a_2
                    .b_2()
                    .i("打开GPS")
                    // //定位间隔
                    .j(option.interval)
                    .k(2, 3500L)
                    .h())
                .f()
        }
    }


}
