/*
 * Runs a foreground service that owns one Bluetooth RFCOMM link and the feature modules built on
 * it: push-to-talk, chat, calls, ranging, file transfer, clock sync and the other modules.
 * onCreate builds every module around a single transport and a single IO coroutine scope, and
 * wires their callbacks into shared flows that a bound UI collects through LocalBinder. The UI
 * then calls listen or connectTo to open the link, and shutdown to close it. The single ongoing
 * notification shows either the current call or the link state. It is rebuilt whenever either one
 * changes, and its buttons come back to the service through onStartCommand actions.
 */
package com.cysavik.laserdeck.ptt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Binder
import android.os.Build
import android.os.IBinder

import com.cysavik.laserdeck.ptt.ble.BleRadio
import com.cysavik.laserdeck.ptt.call.CallController
import com.cysavik.laserdeck.ptt.call.CallState
import com.cysavik.laserdeck.ptt.chat.ChatMessage
import com.cysavik.laserdeck.ptt.chat.MessageStore
import com.cysavik.laserdeck.ptt.chat.Messenger
import com.cysavik.laserdeck.ptt.files.FileTransferManager
import com.cysavik.laserdeck.ptt.modules.BroadcastBoard
import com.cysavik.laserdeck.ptt.modules.CarrierNetwork
import com.cysavik.laserdeck.ptt.modules.GpsTape
import com.cysavik.laserdeck.ptt.modules.ProximityVault
import com.cysavik.laserdeck.ptt.modules.SyncShow
import com.cysavik.laserdeck.ptt.ranging.RangeEstimate
import com.cysavik.laserdeck.ptt.ranging.RangingCoordinator
import com.cysavik.laserdeck.ptt.sync.ClockSync
import com.cysavik.laserdeck.ptt.transport.BluetoothRfcommTransport
import com.cysavik.laserdeck.ptt.transport.TransportState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * LaserDeck PTT bağlantı servisi.
 *
 * RFCOMM bağlantısını ayakta tutan ön plan (foreground) servis.
 * PTT iletimini [PttController] yönetir. Bu servis iki modu açar:
 *  - [listen]: RFCOMM sunucusu başlatır.
 *  - [connectTo]: Seçilen cihaza bağlanır.
 */
class PttService : Service() {

    /**
     * Intent actions and extras shared with the notifications and MainActivity; the three actions
     * are handled in onStartCommand.
     */
    companion object {
        const val ACTION_STOP = "com.cysavik.laserdeck.ptt.action.STOP"
        const val ACTION_ANSWER = "com.cysavik.laserdeck.ptt.action.ANSWER"
        const val ACTION_HANGUP = "com.cysavik.laserdeck.ptt.action.HANGUP"
        const val EXTRA_OPEN_CALL = "com.cysavik.laserdeck.ptt.extra.OPEN_CALL"
        const val EXTRA_OPEN_CHAT = "com.cysavik.laserdeck.ptt.extra.OPEN_CHAT"
        /** Bu yarıçapın içinde kasa yakınlık kabul edilir. */
        private const val VAULT_RANGE_M = 5f

        /**
         * Each channel ID is paired with a fixed notification ID, so repeated notify calls replace
         * the same notification rather than stacking new ones.
         */
        private const val CHANNEL_ID = "ptt_link"
        private const val NOTIF_ID = 1
        private const val CHANNEL_MSG_ID = "ptt_mesaj"
        private const val NOTIF_MSG_ID = 2
        private const val CHANNEL_CALL_ID = "ptt_cagri"

        /**
         * Turns a link state into the text of the link notification; for example Connected with
         * peer "X" gives "BAĞLI · X", and Error shows its own message as is.
         */
        fun stateText(s: TransportState): String = when (s) {
            is TransportState.Idle -> "BOŞTA"
            is TransportState.Listening -> "BEKLENİYOR"
            is TransportState.Connecting -> "BAĞLANIYOR · ${s.peer}"
            is TransportState.Connected -> "BAĞLI · ${s.peer}"
            is TransportState.Error -> s.message
        }
    }

    /**
     * The scope pairs SupervisorJob with Dispatchers.IO, so one failing child coroutine does not
     * cancel its siblings; onDestroy cancels the whole scope.
     */
    private val binder = LocalBinder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Every module stays null if onCreate finds no Bluetooth adapter, so callers must allow for
     * null; the setters are private, so only onCreate assigns them.
     */
    var transport: BluetoothRfcommTransport? = null
        private set
    var controller: PttController? = null
        private set
    var messenger: Messenger? = null
        private set
    var callController: CallController? = null
        private set
    var ranging: RangingCoordinator? = null
        private set
    var files: FileTransferManager? = null
        private set
    var radio: BleRadio? = null
        private set
    var clock: ClockSync? = null
        private set
    var board: BroadcastBoard? = null
        private set
    var carrier: CarrierNetwork? = null
        private set
    var show: SyncShow? = null
        private set
    var tape: GpsTape? = null
        private set
    var vault: ProximityVault? = null
        private set

    /**
     * Sohbet ekranı önde mi? Mesaj bildirimleri yalnızca sohbet açık değilken çıkar.
     */
    @Volatile var chatVisible: Boolean = false

    /** SyncShow'un flaş durumlarını UI'a taşır. */
    private val _flash = MutableSharedFlow<Boolean>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * The flow has no replay, so a flash emitted while nothing is collecting is lost; it holds at
     * most 8 buffered values, and the oldest is dropped when full.
     */
    val flash: SharedFlow<Boolean> = _flash
    /** Dosya aktarımlarının anlık durumu. */
    private val _transfers = MutableSharedFlow<FileTransferManager.Transfer>(
        replay = 1, extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Replay of 1 lets a screen that starts collecting late still see the latest state of a
     * transfer.
     */
    val transfers: SharedFlow<FileTransferManager.Transfer> = _transfers

    /** Bu oturumdaki okunmamış mesajların metinleri (üst üste gelince toplu göstermek için). */
    private val unreadTexts = mutableListOf<String>()
    /**
     * micType records whether the service was last started in foreground with a microphone
     * request, and foreground whether startForeground succeeded; goForeground and shutdown keep
     * the two in step.
     */
    private var micType = false
    private var foreground = false

    /**
     * Replay of 200 gives a UI that binds later the most recent 200 log lines; with DROP_OLDEST,
     * tryEmit never suspends, so log is safe to call from any thread or callback.
     */
    private val _logs = MutableSharedFlow<String>(
        replay = 200, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val logs: SharedFlow<String> = _logs

    /** PTT durumu değiştiğinde düşer. */
    private val _pttEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val pttEvents: SharedFlow<Unit> = _pttEvents

    /** Gelen metin mesajları. */
    private val _incomingMessages = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val incomingMessages: SharedFlow<ChatMessage> = _incomingMessages

    /**
     * Clients that bind to the service get the service instance itself, and call its public
     * methods and flows directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PttService = this@PttService
    }

    /**
     * Creation order matters: the channels must exist before any notification is posted, and
     * GpsTape is created before the adapter check, so it exists even when the early return leaves
     * all link modules null.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        tape = GpsTape(this, scope) { log(it) }
        val manager = getSystemService(BluetoothManager::class.java)
        val adapter = manager?.adapter
        if (adapter == null) {
            log("HATA: Bluetooth adaptörü bulunamadı")
            return
        }
        transport = BluetoothRfcommTransport(adapter)
        // A non-null local copy, so the module constructors and lambdas below need no repeated
        // null checks.
        val transportRef = transport!!
        controller = PttController(
            transport = transportRef,
            scope = scope,
            log = { log(it) },
            onStateChanged = {
                _pttEvents.tryEmit(Unit)
                syncRadioSharing()
            },
        )
        // filesDir is shared by MessageStore and CarrierNetwork.
        val storeDir = filesDir
        messenger = Messenger(
            transport = transportRef,
            store = MessageStore(storeDir),
            scope = scope,
            log = { log(it) },
            onIncoming = { msg ->
                _incomingMessages.tryEmit(msg)
                // Kullanıcı sohbette değilse bildirim göster.
                if (!chatVisible) notifyMessage(msg)
            },
        )
        // The BLE radio is shared by ranging and BroadcastBoard.
        val radioLocal = BleRadio(adapter, log = { log(it) })
        radio = radioLocal
        clock = ClockSync(transportRef, scope, log = { log(it) })
        ranging = RangingCoordinator(
            context = this,
            radio = radioLocal,
            transport = transportRef,
            scope = scope,
            log = { log(it) },
        )
        // A received file with a null path is not added to the chat.
        files = FileTransferManager(
            context = this,
            transport = transportRef,
            scope = scope,
            log = { log(it) },
            onProgress = { _transfers.tryEmit(it) },
            onReceived = { t ->
                // Alınan görsel sohbete fotoğraf olarak eklenir.
                t.path?.let { messenger?.addPhoto(t.name, it, false) }
            },
        )
        board = BroadcastBoard(radioLocal, scope) { log(it) }
        carrier = CarrierNetwork(transportRef, storeDir, scope) { log(it) }
        // clock was assigned a few lines above, so the non-null assertion holds here.
        show = SyncShow(this, transportRef, clock!!, scope, log = { log(it) }) {
            _flash.tryEmit(it)
        }
        // Kasa yalnızca canlı ölçüm VAULT_RANGE_M içindeyken yakın sayılır.
        vault = ProximityVault(this, transportRef, scope, { log(it) }, {
            // Example: a LIVE estimate of 4.2 m counts as near; 6 m, or an estimate in any state
            // other than LIVE, does not.
            val est = ranging?.estimate?.value
            est != null && est.state == RangeEstimate.State.LIVE && est.meters <= VAULT_RANGE_M
        })
        // Call state changes are routed to onCallStateChanged, which decides the foreground type
        // and the notification.
        callController = CallController(
            context = this,
            transport = transportRef,
            scope = scope,
            log = { log(it) },
            onStateChanged = { onCallStateChanged(it) },
        )
        // Any state other than Connected, including Listening or Connecting, calls onLinkLost on
        // the PTT controller. The notification is refreshed only while in foreground, so it is
        // never posted for a service that was not started.
        scope.launch {
            transportRef.state.collect { s ->
                if (s !is TransportState.Connected) controller?.onLinkLost()
                // Dinleyen telefonda da sohbet, bağlanan eşin adresine bağlanır.
                else runCatching { messenger?.bindPeer(s.address) }
                if (foreground) refreshNotification()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The notification buttons send ACTION_STOP, ACTION_ANSWER and ACTION_HANGUP; any other start
     * goes to the foreground. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { shutdown(); return START_NOT_STICKY }
            ACTION_ANSWER -> { callController?.answer(); return START_NOT_STICKY }
            ACTION_HANGUP -> { callController?.hangUp(); return START_NOT_STICKY }
        }
        goForeground()
        return START_NOT_STICKY
    }

    /** Sunucu modu: RFCOMM sunucusu başlatır. */
    fun listen() {
        // The service goes to the foreground before the server starts, so the link keeps running
        // while the app is in the background.
        goForeground()
        log("Dinleniyor... Diğer telefonda 'Bağlan'a bas.")
        scope.launch { transport?.startServer() }
    }

    /** Bağlanan modu: seçilen cihaza RFCOMM bağlantısı açar. */
    fun connectTo(device: BluetoothDevice) {
        // bindPeer and connect run in separate coroutines, so their order is not fixed; a failure
        // in bindPeer is swallowed and does not stop the connection.
        goForeground()
        // Mesajlaşmayı seçilen cihaza bağla; hata olursa yok sayılır.
        scope.launch {
            runCatching { messenger?.bindPeer(device.address) }
        }
        scope.launch { transport?.connect(device) }
    }

    /** Hattı tamamen kapatır ve servisi durdurur. */
    fun shutdown() {
        // Foreground is removed at once, on the calling thread; the link teardown and stopSelf
        // then run on the IO scope, in that order. A service that still has bound clients stays
        // alive after stopSelf until they unbind.
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            foreground = false
            micType = false
        }
        log("Hat kapatıldı.")
        scope.launch {
            controller?.onLinkLost()
            transport?.close()
            stopSelf()
        }
    }

    /**
     * Çağrı başlarken PTT konuşması durdurulur ve servis mikrofon tipiyle ön plana alınır.
     */
    private fun onCallStateChanged(state: CallState) {
        // Only Incoming, Dialing and Active stop PTT talking and request the microphone foreground
        // type; other states just resync the audio flag and refresh the notification.
        if (state is CallState.Incoming || state is CallState.Dialing || state is CallState.Active) {
            controller?.stopTalking()
            goForeground(micCapable = true)
        }
        syncRadioSharing()
        if (foreground) refreshNotification()
    }

    /**
     * Konuşma, alım ya da çağrı sürerken ölçüm, dosya aktarımı ve taşıyıcı ağa ses etkin bildirilir.
     */
    private fun syncRadioSharing() {
        // Example: while the peer is transmitting, isReceiving is true, so ranging, file transfer
        // and the carrier network are all told that audio is active until every one of the three
        // checks is false again.
        val busy = controller?.isTalking == true ||
            controller?.isReceiving == true ||
            callController?.isBusy() == true
        ranging?.setAudioActive(busy)
        files?.audioActive = busy
        carrier?.setAudioActive(busy)
    }

    // ─── Bildirim ────────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // Recreating a channel that already exists does not change its user-visible settings, so
        // calling this on every onCreate is harmless.
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "PTT bağlantısı", NotificationManager.IMPORTANCE_LOW)
        )
        // Gelen mesajlar için ayrı kanal.
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_MSG_ID, "Gelen mesaj", NotificationManager.IMPORTANCE_HIGH)
        )
        // Çağrı kanalı: ses ve titreşim kapalı.
        val callChannel = NotificationChannel(CHANNEL_CALL_ID, "Cagri", NotificationManager.IMPORTANCE_HIGH)
        callChannel.setSound(null, null)
        callChannel.enableVibration(false)
        mgr.createNotificationChannel(callChannel)
    }

    /**
     * Gelen mesaj bildirimi.
     * Üst üste gelen mesajları tek bildirimde toplar (InboxStyle).
     */
    private fun notifyMessage(msg: ChatMessage) {
        // The list is locked because messages arrive on IO threads while clearMessageNotification
        // can run from the UI. Example: a 7th unread message removes the oldest one, so lines
        // always holds at most the newest 6.
        val lines = synchronized(unreadTexts) {
            unreadTexts.add(msg.text)
            // Son 6 mesajı tut.
            while (unreadTexts.size > 6) unreadTexts.removeAt(0)
            unreadTexts.toList()
        }

        // Bildirim başlığı: bağlı peer adı (varsa), yoksa genel ad.
        val peer = (transport?.state?.value as? TransportState.Connected)?.peer
            ?: getString(R.string.notif_new_message)

        // Tıklayınca Sohbet sekmesini açan content intent.
        val openChat = PendingIntent.getActivity(
            this,
            /* requestCode= */ 2,
            Intent(this, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .putExtra(EXTRA_OPEN_CHAT, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = Notification.Builder(this, CHANNEL_MSG_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(peer)
            .setContentText(msg.text)
            .setContentIntent(openChat)
            .setAutoCancel(true)

        // Example: with three unread messages, the badge number is 3 and the inbox lists all three
        // texts; a single message shows its full text instead.
        if (lines.size > 1) {
            // Birden fazla mesaj: numara + InboxStyle ile toplu göster.
            builder.setNumber(lines.size)
            val inbox = Notification.InboxStyle()
            lines.forEach { inbox.addLine(it) }
            builder.setStyle(inbox)
        } else {
            // Tek mesaj: BigTextStyle ile tam metni göster.
            builder.setStyle(Notification.BigTextStyle().bigText(msg.text))
        }

        // Posting may fail, for example when notification permission is denied; that failure is
        // ignored so message delivery goes on.
        runCatching {
            getSystemService(NotificationManager::class.java)?.notify(NOTIF_MSG_ID, builder.build())
        }
    }

    /** Mesaj bildirimini ve okunmamış tamponu temizler. */
    fun clearMessageNotification() {
        // Clearing the buffer makes the next message start a new single-message notification.
        synchronized(unreadTexts) { unreadTexts.clear() }
        runCatching {
            getSystemService(NotificationManager::class.java)?.cancel(NOTIF_MSG_ID)
        }
    }

    /**
     * Servisi ön plana çıkarır. Mikrofon gerekiyorsa ön plan tipine mikrofon da eklenir.
     */
    private fun goForeground(micCapable: Boolean = false) {
        // Returns early when already in foreground and the microphone type is either present or
        // not needed. A call that asks for the microphone while foreground is on without it starts
        // foreground again with the wider type.
        if (foreground && (micType || !micCapable)) return
        // A fresh start must not inherit a microphone flag from an earlier foreground period.
        if (!foreground) micType = false

        val notification = currentNotification()
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The microphone type is added only on Android R and above; on Q only the
                // connected-device type is used.
                val type = if (micCapable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                }
                startForeground(NOTIF_ID, notification, type)
                // micType becomes true once the microphone has been requested on Q or later, so
                // later requests return early.
                micType = micType || micCapable
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIF_ID, notification)
            }
            // foreground is set only if startForeground did not throw; on failure it stays false,
            // so the next call tries again.
            foreground = true
        }.onFailure { log("On plan servisi baslatilamadi: ${it.message}") }
    }

    private fun refreshNotification() {
        runCatching {
            getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, currentNotification())
        }
    }

    /**
     * An active call takes priority over the link state; if no call notification can be built, it
     * falls back to the link state text.
     */
    private fun currentNotification(): Notification {
        val call = callController?.state?.value ?: CallState.Idle
        if (call !is CallState.Idle) buildCallNotification(call)?.let { return it }

        val state = transport?.state?.value ?: TransportState.Idle
        return buildNotification(stateText(state))
    }

    /**
     * Çağrı sürerken gösterilen bildirim: Android 12+'da sistemin çağrı biçimi (CallStyle),
     * daha eskilerde eylem düğmeli düz bildirim.
     */
    private fun buildCallNotification(state: CallState): Notification? {
        // Idle and any state other than Incoming, Dialing or Active return null here, which sends
        // currentNotification back to the link notification.
        val incoming = state is CallState.Incoming
        val peer = when (state) {
            is CallState.Incoming -> state.peer
            is CallState.Dialing -> state.peer
            is CallState.Active -> state.peer
            else -> return null
        }
        // Request codes 2 and 3 keep the chat and call PendingIntents apart, because both use
        // ACTION_MAIN on MainActivity and differ only in extras, which do not make PendingIntents
        // distinct.
        val openApp = PendingIntent.getActivity(
            this, 3,
            Intent(this, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .putExtra(EXTRA_OPEN_CALL, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val answerPi = PendingIntent.getService(
            this, 4, Intent(this, PttService::class.java).setAction(ACTION_ANSWER),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val hangupPi = PendingIntent.getService(
            this, 5, Intent(this, PttService::class.java).setAction(ACTION_HANGUP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = Notification.Builder(this, CHANNEL_CALL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setOngoing(true)
            .setContentIntent(openApp)
            .setCategory(Notification.CATEGORY_CALL)

        // CallStyle takes the hang-up intent as decline, and for an incoming call also the answer
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder().setName(peer).setImportant(true).build()
            // "Yanıtla" yalnızca gelen çağrıda var.
            val style = if (incoming) Notification.CallStyle.forIncomingCall(caller, hangupPi, answerPi)
            else Notification.CallStyle.forOngoingCall(caller, hangupPi)
            builder.setStyle(style)
        } else {
            builder.setContentTitle(peer)
            builder.setContentText(
                getString(
                    when (state) {
                        is CallState.Incoming -> R.string.call_incoming
                        is CallState.Dialing -> R.string.call_dialing
                        else -> R.string.call_active
                    }
                )
            )
            if (incoming) {
                builder.addAction(
                    Notification.Action.Builder(
                        Icon.createWithResource(this, android.R.drawable.sym_action_call),
                        getString(R.string.call_answer),
                        answerPi,
                    ).build()
                )
            }
            builder.addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                    getString(R.string.call_end),
                    hangupPi,
                ).build()
            )
        }

        // Gelen çağrı tam ekran intent ile açılır.
        if (incoming) {
            // The full-screen intent opens MainActivity with EXTRA_OPEN_CALL, the same intent the
            // user gets by tapping the notification.
            builder.setFullScreenIntent(openApp, true)
        }
        return builder.build()
    }

    /**
     * The tap intent and the "Kapat" intent are rebuilt on every refresh; FLAG_UPDATE_CURRENT
     * reuses the same PendingIntents instead of creating new ones.
     */
    private fun buildNotification(text: String): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopAction = PendingIntent.getService(
            this,
            1,
            Intent(this, PttService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("LaserDeck PTT")
            .setContentText(text)
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                    "Kapat",
                    stopAction,
                ).build()
            )
            .build()
    }

    private fun log(msg: String) {
        _logs.tryEmit(msg)
    }

    /**
     * The modules are released first, then the radio and the shared transport, and the scope is
     * cancelled last, which also ends the transport state collector.
     */
    override fun onDestroy() {
        super.onDestroy()
        controller?.release()
        callController?.release()
        ranging?.release()
        files?.release()
        board?.release()
        show?.release()
        vault?.release()
        tape?.release()
        radio?.stop()
        messenger?.release()
        transport?.close()
        scope.cancel()
    }
}
