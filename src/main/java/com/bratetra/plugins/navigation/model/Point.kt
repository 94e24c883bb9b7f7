package com.bratetra.plugins.navigation.model

/**
 * @property name	 告示牌标题/简介
 * @param commentaries	讲解单元List
 * @param coverUrl	告示牌封面
 * @param distance	距离上一点距离
 * @param trigger	触发方式 1、2、3（0开始导览，1离开，2到达，3停留触发）
 * @param bluetoothDevice	蓝牙设备号
 * @param deviceSignal	设备信号
 * @param bluetoothDeviceList	蓝牙设备链接
 */
data class Point(
    val name:String? = null,
    val relationId:String? = null,
    val type: Int? = null,
    val lon:Double? = null,
    val lat:Double? = null,
    val commentaries: List<Commentary>? = null,
    val coverUrl: String? = null,
    val distance: Double? = null,
    val trigger: String? = null,
    val bluetoothDevice: String? = null,
    val deviceSignal: Int? = null,
    val bluetoothDeviceList: List<Device>? = null
)
