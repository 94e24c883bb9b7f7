/*
 * Runs a foreground service that loads beacon points from a commentary HTTP API, scans BLE
 * advertisements, and speaks a commentary through the iFlytek synthesizer when a known beacon is
 * heard strongly enough. onStartCommand checks permissions and goes foreground, builds
 * commentaryApi from the intent, takes a wake lock, registers a Bluetooth state receiver and calls
 * startScan. startScan retries getPoints until it succeeds, then passes each scan result through
 * handleScanResult into announceForDevice. lastCommentaryId marks a commentary in progress:
 * announceForDevice sets it before speaking, and the synthesizer callbacks clear it, storing the
 * play time in pref so the same commentary stays silent for 12 hours.
 */
package com.bratetra.plugins.navigation

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.edit
import com.hjq.permissions.XXPermissions
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener
import com.bratetra.plugins.navigation.model.Point
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanMode
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResult
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScannerSettings
import no.nordicsemi.android.kotlin.ble.scanner.BleScanner
import org.greenrobot.eventbus.EventBus
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NavigationService : Service(), SynthesizerListener {

    companion object {
        /**
         * A separately built bus rather than the default one, so subscribers must register on
         * NavigationService.eventBus to receive the MessageEvent posts below.
         */
        val eventBus: EventBus = EventBus.builder().build()

        /**
         * 需要验证的权限列表
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN
        )
    }

    /**
     * Lazy because applicationContext is not available while the service object is being
     * constructed.
     */
    private val scanner by lazy {
        BleScanner(applicationContext)
    }
    /**
     * Coroutines run on the main dispatcher; network calls switch to Dispatchers.IO explicitly.
     * Cancelled in onDestroy.
     */
    private val scope = MainScope()
    private val synthesizer = SpeechSynthesizer.getSynthesizer()
    /**
     * Maps each commentary id to the millisecond time its playback last finished; the clearHistory
     * extra wipes it.
     */
    private val pref by lazy {
        // 上次播放的记录
        getSharedPreferences(
            "speakerHistory",
            Service.MODE_PRIVATE
        )
    }
    /**
     * Not reference counted, so the acquire on every onStartCommand does not stack up and one
     * release frees it.
     */
    private val wakeLock by lazy {
        (getSystemService(Service.POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:NavigationService"
        ).apply { setReferenceCounted(false) }
    }
    /**
     * Turning Bluetooth on restarts scanning; turning it off cancels the job and nulls it so the
     * next startScan can launch again.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_ON -> {
                    startScan()
                }
                BluetoothAdapter.STATE_OFF -> {
                    scanJob?.cancel()
                    scanJob = null
                }
            }
        }
    }

    /**
     * 扫描到有东西就说
     */
    private var scanJob: Job? = null
    /**
     * Null means the point list has not loaded yet; startScan loops on this.
     */
    private var points: Array<Point>? = null
    private var lastCommentaryId: String? = null
    private lateinit var commentaryApi: CommentaryApi
    private var relationId: String? = null
    private var receiverRegistered = false

    /**
     * 扫描到了
     */
    private suspend fun announceForDevice(deviceAddress: String, rssi: Int) {
        points ?: return
        // Fallback threshold in dBm when the matched point or device has no deviceSignal. With
        // rssi -55 the check below passes (-55 > -60); with rssi -60 it fails because the
        // comparison is <=.
        var deviceSignal = -60
        // Points without a bluetoothDeviceList match on their single bluetoothDevice, others on
        // any entry in the list; the first matching point wins and its matched entry supplies
        // deviceSignal.
        val point = points!!.firstOrNull {
            val bluetoothDeviceList = it.bluetoothDeviceList
            return@firstOrNull if (bluetoothDeviceList.isNullOrEmpty()) {
                //这里兼容单个设备
                if (it.bluetoothDevice != deviceAddress) {
                    return@firstOrNull false
                } else {
                    it.deviceSignal?.let {signal->
                        deviceSignal=signal
                    }
                    return@firstOrNull true
                }
            } else {
                val device=bluetoothDeviceList.firstOrNull { bluetoothDevice ->
                    bluetoothDevice.bluetoothDevice == deviceAddress
                } ?: return@firstOrNull false
                device.deviceSignal?.let {signal->
                    deviceSignal=signal
                }
                return@firstOrNull true
            }
        } ?: return
        val commentaries = point.commentaries
        if (commentaries.isNullOrEmpty()) {
            return
        }
        // Only the first commentary's descriptionId is used; a missing id drops the sighting.
        val commentaryId = commentaries[0].descriptionId ?: return
        // While any commentary is being spoken, sightings of every beacon are ignored.
        if (lastCommentaryId != null) {
            //如果正在播放，就不需要交给服务器去处理了
            return
        }
        val lastTime = pref.getLong(commentaryId, 0)
        // 12 hours is 43,200,000 ms. A commentary never played reads 0 and always passes.
        if (System.currentTimeMillis() - lastTime < 12 * 60 * 60 * 1000) {
            return
        }
        // 二次验证
        if (rssi <= deviceSignal) {
            //本次扫描信号不够强
            return
        }
        // 取多语言id
        val commentary = try {
            // On HttpException or IOException the sighting is abandoned without setting
            // lastCommentaryId, so the next scan result of the same beacon tries again.
            withContext(Dispatchers.IO) {
                commentaryApi.getCommentary(commentaryId)
            }
        } catch (throwable: HttpException) {
            throwable.printStackTrace()
            // 失败了不需要处理，
            return
        } catch (throwable: IOException) {
            throwable.printStackTrace()
            return
        }
        // 需要播放的文字
        val content = commentary.content
        if (content.isNullOrEmpty()) {
            //这个几乎不可能为null 不过。。
            return
        }
        // Set before speaking so later scan results stop at the check above until a completion
        // callback clears it.
        lastCommentaryId = commentaryId
        relationId = point.relationId
        // Spoken text is the point name followed by the content items joined with ", "; name A
        // with content ["x","y"] gives "您当前正在A，x, y".
        synthesizer.startSpeaking("您当前正在${point.name}，${content.joinToString(", ")}", this)
    }

    /**
     * 如果讲解完成之后，
     * 来调用此方法
     */
    private fun saveLastCommentaryTime() {
        // Stores the current time under the playing id, then clears lastCommentaryId even when
        // there was no id.
        val commentaryId = lastCommentaryId
        if (commentaryId != null) {
            pref.edit {
                putLong(commentaryId, System.currentTimeMillis())
            }
        }
        lastCommentaryId = null
    }

    /**
     * 判断权限
     * 显示通知
     */
    private fun ensureForeground(): Boolean {
        // Without every listed permission the service stops itself and reports failure, so
        // onStartCommand never starts scanning.
        if (XXPermissions.isGranted(this, REQUIRED_PERMISSIONS)) {
            try {
                val channelId = "NavigationNotify"
                val launchAppPendingIntent = PendingIntent.getActivity(
                    this,
                    1733,
                    applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName),
                    PendingIntent.FLAG_IMMUTABLE
                )
                val builder =
                    NotificationCompat.Builder(this, channelId)
                        .setOngoing(true)
                        .setContentText("正在为您导览")
                        .setContentIntent(launchAppPendingIntent)
                        .setSmallIcon(
                            resources.getIdentifier(
                                "ic_launcher",
                                "mipmap",
                                applicationContext.packageName
                            )
                        )
                        .setCategory("navigation")
                //显示通知
                ServiceCompat.startForeground(
                    this, 83661, builder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                )
                // Only reached once startForeground succeeds; any exception from the notification
                // setup returns false instead.
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        } else {
            stopSelf()
            return false
        }
    }

    /**
     * 启动蓝牙扫描仪
     */
    private fun startScan() {
        // Guards against repeated onStartCommand calls or Bluetooth turning on starting a second
        // scan.
        if (scanJob != null) {
            // 已经启动了无需二次启动
            return
        }
        scanJob = scope.launch {
            //获取信标列表
            while (isActive && points == null) {
                try {
                    points = withContext(Dispatchers.IO) {
                        commentaryApi.getPoints()
                    }
                } catch (throwable: HttpException) {
                    throwable.printStackTrace()
                } catch (throwable: IOException) {
                    throwable.printStackTrace()
                }
            }

            //扫描
            val scanSettings =
                BleScannerSettings(BleScanMode.SCAN_MODE_BALANCED)
            // Collection runs until scanJob is cancelled; a scan error is logged and ends the
            // collection.
            scanner.scan(settings = scanSettings)
                .onEach(::handleScanResult)
                .catch { Log.e("sucNavigationService","xx:$it") }
                .collect()
        }
    }

    /**
     * 如果有扫描到东西
     * 就播报出去
     */
    private suspend fun handleScanResult(result: BleScanResult) {
        // Results without a scan record or service data are dropped; only those with a service
        // data key whose string form starts with "00001803" are announced, passing the device
        // address and the record's rssi.
        val bluetoothDevice = result.device
        val scanRecord = result.data
        // 不包含广播数据
        val advertiseRecord = scanRecord?.scanRecord ?: return
        // 不包含服务数据
        val serviceData =
            advertiseRecord.serviceData ?: return
        //发现有设备
        if (serviceData.keys.any { it.toString().startsWith("00001803") }) {
            announceForDevice(bluetoothDevice.address, scanRecord.rssi)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onSpeakBegin() {
        // relationId is set from the matched point just before startSpeaking, together with
        // lastCommentaryId.
        eventBus.post(MessageEvent("onSpeakBegin", relationId!!))
    }

    override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?) {
    }

    override fun onSpeakPaused() {
    }

    override fun onSpeakResumed() {
    }

    override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {
    }

    override fun onCompleted(error: SpeechError?) {
        // Only a commentary that was heard waits 12 hours; a failed one may play again.
        if (error == null) saveLastCommentaryTime() else lastCommentaryId = null
        // Posted on failure as well as success, so listeners always see the commentary end.
        eventBus.post(MessageEvent("onCompleted", relationId!!))
    }

    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
        // Event 21002 is treated like a successful completion: the play time is stored and
        // onCompleted is posted.
        if (eventType == 21002) {
            saveLastCommentaryTime()
            eventBus.post(MessageEvent("onCompleted", relationId!!))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent makes the service start nothing and ask not to be restarted.
        if (intent == null) {
            return START_NOT_STICKY
        }
        // 必须开启通知
        if (!ensureForeground()) {
            // Even when going foreground fails, the result stays START_STICKY_COMPATIBILITY.
            return START_STICKY_COMPATIBILITY
        }
        // Clearing every stored time makes all commentaries eligible to play again at once.
        if (intent.getBooleanExtra("clearHistory", false)) {
            pref.edit {
                clear()
            }
        }
        // The API is rebuilt on every start; a running scan job reads the property on each call,
        // so it picks up the new base URL.
        val baseUrl = intent.getStringExtra("baseUrl") ?: "http://203.0.113.10:31876/"
        commentaryApi = Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CommentaryApi::class.java)
        // 保持cpu持续运行
        wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/)
        // The flag keeps repeated starts from registering the receiver twice.
        if (!receiverRegistered) {
            registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            receiverRegistered = true
        }
        startScan()
        return START_STICKY_COMPATIBILITY
    }

    override fun onDestroy() {
        // Cancelling the scan job and then the scope stops scanning and any pending point or
        // commentary request.
        super.onDestroy()
        scanJob?.cancel()
        scope.cancel()
        // Speech is stopped only while a commentary is marked as playing.
        if (lastCommentaryId != null) synthesizer.stopSpeaking()
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        try {
            // Throws IllegalArgumentException when the receiver was never registered, for example
            // when the service stopped before registration; that case is ignored.
            unregisterReceiver(bluetoothStateReceiver)
        } catch (e: IllegalArgumentException) {
            // 接收器尚未注册
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }
}
