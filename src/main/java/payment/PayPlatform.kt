package payment

/**
 * The platforms that PayTask.start pays with, indexed by the call's `plat`.
 */
enum class PayPlatform {
    ALIPAY,
    WECHAT,
}
