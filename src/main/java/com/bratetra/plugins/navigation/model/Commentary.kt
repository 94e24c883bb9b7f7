package com.bratetra.plugins.navigation.model

/**
 * @param descriptionId	讲解ID
 * @param desc	讲解描述
 * @param content	讲解单元下内容
 * @param descType	内容类型
 * @param sortNum	同个讲解单元内容排序
 */
data class Commentary(
    val descriptionId: String? = null,
    val descType:String? = null,
    val content: List<String>? = null,
    val sortNum: Int? = null,
    val desc: String? = null
)
