package com.cysavik.laserdeck.ptt.transport

import com.cysavik.laserdeck.ptt.protocol.LinkFrame

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Genel bir taşıyıcı üzerinden [LinkFrame] alıp gönderir. Bluetooth RFCOMM
 * ([BluetoothRfcommTransport]) bunu uygular.
 */
interface FrameTransport {
    /**
     * Starts as Idle before any server or client loop runs.
     */
    val state: StateFlow<TransportState>

    /** Gelen, çözümlenmiş çerçeveler. */
    val incoming: SharedFlow<LinkFrame>

    /** Gelen bağlantıları bekle. */
    fun startServer()

    /** Sıraya al; engellemez. */
    fun send(frame: LinkFrame)

    /**
     * Çerçeveyi kuyruğa almak için en çok [timeoutMs] kadar çağıranın iş parçacığını engeller.
     * Bağlı değilse ya da zaman aşımında kuyruğa alınamazsa false döner.
     */
    fun sendBlocking(frame: LinkFrame, timeoutMs: Long): Boolean

    /** Taşıyıcıyı durdurur ve bağlantıları kapatır. */
    fun close()
}
