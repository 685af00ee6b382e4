/*
 * Moves photos over a FrameTransport, at most one in each direction at a time, using offer,
 * accept, numbered chunk, done and cancel frames. The sender hashes the content URI with SHA-256
 * and sends an offer carrying id, size, hash and name. It then waits for the peer's accept and
 * streams chunks from an IO coroutine. The receiver collects frames from transport.incoming,
 * writes chunks to a cache file while hashing them, and on done compares the hashes before copying
 * the file into pictures storage. Both sides share the lock-guarded outgoing and incoming slots
 * and report each state change to onProgress as a Transfer snapshot.
 */
package com.cysavik.laserdeck.ptt.files

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.transport.FrameTransport
import com.cysavik.laserdeck.ptt.transport.TransportState
import java.io.InputStream
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Foto transferinin iki tarafı. Gönderilen dosyanın SHA-256'sı teklifle gider;
 * alıcı doğrulama geçerse dosyayı kalıcı konuma yazar.
 *
 * GÖNDERİCİ: parçaları ulaşım katmanının blokeli gönderimine verir; gönderim
 * zaman aşımına uğrarsa aktarım düşer. Ses açıkken parça gönderimi bekletilir.
 *
 * ALICI: dosya adı temizlenir (path traversal yok), geçici dosya önbellekte
 * açılır, doğrulama geçerse kalıcı konuma (MediaStore/Pictures) yazılır,
 * geçici silinir.
 */
class FileTransferManager(
    private val context: Context,
    private val transport: FrameTransport,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
    private val onProgress: (Transfer) -> Unit = {},
    private val onReceived: (Transfer) -> Unit = {},
) {
    // Immutable snapshot passed to the callbacks; doneBytes is the count sent or received so far,
    // and outgoing tells the direction.
    data class Transfer(
        val id: Int,
        val name: String,
        val totalBytes: Long,
        val doneBytes: Long,
        val outgoing: Boolean,
        val state: State,
        /** Tamamlanmış alımda kalıcı dosyanın yolu. */
        val path: String? = null,
    ) {
        enum class State { OFFERED, RUNNING, COMPLETE, FAILED, CANCELLED }
        /**
         * A totalBytes of 0 or less gives 0 instead of dividing by zero; 512 of 2048 gives 25, and
         * coerceIn keeps an overshoot at 100.
         */
        val percent: Int get() = if (totalBytes <= 0) 0
            else ((doneBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
    }

    // accepted and cancelled are written by the frame collector or the caller's thread and polled
    // by the IO worker, hence @Volatile; sent is only advanced by the worker.
    private class OutgoingJob(
        val id: Int,
        val uri: Uri,
        val name: String,
        val size: Long,
        @Volatile var accepted: Boolean = false,
        @Volatile var cancelled: Boolean = false,
        var sent: Long = 0,
        var job: Job? = null,
    )

    // out and digest receive the same bytes in the same order, so the final digest covers exactly
    // what was written to temp; nextSeq is the only chunk number accepted next.
    private class IncomingJob(
        val id: Int,
        val name: String,
        val size: Long,
        val sha: ByteArray,
        val temp: java.io.File,
        val out: java.io.FileOutputStream,
        val digest: MessageDigest,
        var received: Long = 0,
        var nextSeq: Long = 0,
    )

    // Guards only reads and writes of the two slots below, not the work done on the jobs they
    // hold.
    private val lock = Any()
    // A null slot means that direction is idle: sendFile refuses while outgoing is set, and
    // onOffer declines while incoming is set.
    private var outgoing: OutgoingJob? = null
    private var incoming: IncomingJob? = null

    /** Ses açıkken gönderici parça göndermeyi bekletir. */
    @Volatile var audioActive: Boolean = false

    // Both collectors start at construction and live as long as scope; release does not stop them.
    init {
        scope.launch(Dispatchers.IO) {
            transport.incoming.collect { f -> handleIncoming(f) }
        }
        // Every emitted state other than Connected triggers abortAll, and with nothing running
        // abortAll only logs.
        scope.launch(Dispatchers.IO) {
            // Köprü koparsa süren aktarımlar temizlenir.
            transport.state.collect { st ->
                if (st !is TransportState.Connected) abortAll(reason = CANCEL_LINK)
            }
        }
    }

    /**
     * Bir fotoğrafı gönderir. `false`: köprü yok, giden aktarım zaten sürüyor
     * veya dosya bilgisi okunamadı.
     */
    fun sendFile(uri: Uri): Boolean {
        // Every refusal returns false before any progress is emitted, so the caller sees no
        // Transfer for a rejected send.
        if (transport.state.value !is TransportState.Connected) return false
        synchronized(lock) { if (outgoing != null) return false }
        val meta = readMeta(uri) ?: return false
        val (name, size) = meta
        // Rejects both the -1 that readMeta reports for an unknown size and empty files.
        if (size <= 0) return false
        // The peer echoes this id in its accept and cancel frames, and every handler ignores
        // frames whose id does not match the current job.
        val job = OutgoingJob(id = Random.nextInt(), uri = uri, name = name, size = size)
        synchronized(lock) { outgoing = job }
        // OFFERED is reported before hashing starts, so the UI sees the job during the hash pass.
        emit(job, Transfer.State.OFFERED)
        // runOutgoing blocks with Thread.sleep and blocking sends, so it runs on the IO dispatcher
        // and not on the caller's thread.
        job.job = scope.launch(Dispatchers.IO) { runOutgoing(job) }
        return true
    }

    // Runs hash, offer, wait for accept, chunks, then done; every exit goes through
    // finishOutgoing, so the slot is always cleared.
    private fun runOutgoing(job: OutgoingJob) {
        // Önce SHA-256 (okuma geçişi).
        val sha = try {
            // The whole content is read once here before any chunk goes out, because the offer
            // must carry the hash.
            digestOf(job.uri)
        } catch (e: Throwable) {
            log("Dosya okunamadı: ${job.name}")
            null
        }
        if (sha == null) {
            finishOutgoing(job, Transfer.State.FAILED)
            return
        }
        // TRANSFER_OFFER gönder (tip 0x50).
        val nameBytes = job.name.toByteArray(Charsets.UTF_8)
            .let { if (it.size > 200) it.copyOf(200) else it }
        // Layout of the 41+n bytes: id at 0, size at 4, 32 hash bytes at 8, name length at 40,
        // name from 41, with integers little-endian. For "a.jpg" that is 46 bytes. Truncating the
        // name to 200 bytes keeps its length within one byte.
        val offer = ByteArray(41 + nameBytes.size)
        writeInt(offer, 0, job.id)
        writeInt(offer, 4, job.size.toInt())
        sha.copyInto(offer, 8)
        offer[40] = nameBytes.size.toByte()
        nameBytes.copyInto(offer, 41)
        transport.send(LinkFrame(LinkProtocol.TYPE_FILE_OFFER, 0, offer))

        // Kabulü en çok 15 sn bekle.
        val deadline = System.currentTimeMillis() + ACCEPT_TIMEOUT_MS
        // Polls every 100 ms and stops on an accept frame, a cancel from the user, the peer or
        // link loss, or after 15000 ms.
        while (!job.accepted && !job.cancelled &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        // A timeout and an explicit cancel both end as CANCELLED. A timeout sends the cancel frame
        // itself, so the peer drops an offer it may still be holding.
        if (!job.accepted || job.cancelled) {
            log("Aktarım kabul edilmedi: ${job.name}")
            // A user cancel already sent CANCEL_USER in cancelOutgoing, so a cancelled job sends
            // nothing more here.
            if (!job.cancelled) sendCancel(job.id, CANCEL_ERROR)
            finishOutgoing(job, Transfer.State.CANCELLED)
            return
        }

        emit(job, Transfer.State.RUNNING)
        // Exceptions from reading or sending are turned into false, which ends as FAILED unless
        // the job was also cancelled.
        val ok = try { streamChunks(job) } catch (e: Throwable) {
            log("Aktarım hatası: ${e.message}"); false
        }
        // CANCEL_ERROR is sent for both an error and a cancel, and only the reported state tells
        // the two apart.
        if (!ok || job.cancelled) {
            sendCancel(job.id, CANCEL_ERROR)
            finishOutgoing(job, if (job.cancelled) Transfer.State.CANCELLED
                else Transfer.State.FAILED)
            return
        }
        // TRANSFER_DONE (tip 0x53).
        transport.send(LinkFrame(LinkProtocol.TYPE_FILE_DONE, 0,
            intBytes(job.id)))
        finishOutgoing(job, Transfer.State.COMPLETE)
        log("Fotoğraf gönderildi: ${job.name}")
    }

    // Returns true only when the stream reached its end, no cancel was seen and sendBlocking
    // accepted every chunk within 8000 ms.
    private fun streamChunks(job: OutgoingJob): Boolean {
        val stream: InputStream =
            context.contentResolver.openInputStream(job.uri) ?: return false
        stream.use { input ->
            val buf = ByteArray(LinkProtocol.MAX_CHUNK_BYTES)
            var seq = 0L
            var lastEmit = 0L
            while (true) {
                if (job.cancelled) return false
                // While audio is active, checks every 200 ms without reading more data; a cancel
                // still ends the wait.
                while (audioActive && !job.cancelled) Thread.sleep(AUDIO_POLL_MS)
                if (job.cancelled) return false
                val n = input.read(buf)
                // read returns -1 at end of stream, and any result of 0 or less is also treated as
                // the end.
                if (n <= 0) break
                // Chunk payload is the id, the low 32 bits of seq and then n data bytes; seq
                // starts at 0 like the receiver's nextSeq.
                val payload = ByteArray(8 + n)
                writeInt(payload, 0, job.id)
                writeInt(payload, 4, seq.toInt())
                buf.copyInto(payload, 8, 0, n)
                // TRANSFER_CHUNK (tip 0x52).
                if (!transport.sendBlocking(
                        LinkFrame(LinkProtocol.TYPE_FILE_CHUNK, 0, payload),
                        SEND_TIMEOUT_MS)) return false
                seq++
                job.sent += n
                val now = System.currentTimeMillis()
                // Limits RUNNING reports to one per 300 ms; the final byte count still arrives in
                // the terminal emit from finishOutgoing, which reads job.sent.
                if (now - lastEmit > 300) { emit(job, Transfer.State.RUNNING); lastEmit = now }
            }
        }
        return !job.cancelled
    }

    // Only sets the flag and sends CANCEL_USER at once; the worker sees the flag within 100 ms
    // while waiting for accept, or before its next chunk, and then finishes.
    fun cancelOutgoing() {
        val job = synchronized(lock) { outgoing } ?: return
        job.cancelled = true
        sendCancel(job.id, CANCEL_USER)
    }

    // The identity check stops a finished job from clearing a slot that holds a different job.
    private fun finishOutgoing(job: OutgoingJob, state: Transfer.State) {
        synchronized(lock) { if (outgoing === job) outgoing = null }
        emit(job, state)
    }

    // ---- Gelen taraf ----

    private fun handleIncoming(frame: LinkFrame) {
        // Runs on the single collector coroutine, so frames are handled one at a time in arrival
        // order; other types are ignored.
        when (frame.type) {
            LinkProtocol.TYPE_FILE_OFFER -> onOffer(frame.payload) // TRANSFER_OFFER
            LinkProtocol.TYPE_FILE_ACCEPT -> { // TRANSFER_ACCEPT
                // Frames whose id cannot be read are dropped.
                val id = LinkProtocol.readMsgId(frame.payload) ?: return
                val job = synchronized(lock) { outgoing }
                if (job != null && job.id == id) job.accepted = true
            }
            LinkProtocol.TYPE_FILE_CHUNK -> onChunk(frame.payload) // TRANSFER_CHUNK
            LinkProtocol.TYPE_FILE_DONE -> { // TRANSFER_DONE
                val id = LinkProtocol.readMsgId(frame.payload) ?: return
                finishIncoming(id)
            }
            // A cancel applies to both directions: it flags a matching outgoing job and drops a
            // matching incoming one.
            LinkProtocol.TYPE_FILE_CANCEL -> { // TRANSFER_CANCEL
                val id = LinkProtocol.readMsgId(frame.payload) ?: return
                val job = synchronized(lock) { outgoing }
                if (job != null && job.id == id) job.cancelled = true
                abortIncoming(id, Transfer.State.CANCELLED)
            }
        }
    }

    // Checks the layout written in runOutgoing; size is read as an unsigned 32-bit value, and a
    // blank name falls back before sanitizing.
    private fun onOffer(payload: ByteArray) {
        if (payload.size < 41) return
        val id = LinkProtocol.readMsgId(payload) ?: return
        val size = (readInt(payload, 4).toLong() and 0xFFFFFFFFL)
        val sha = payload.copyOfRange(8, 40)
        val nameLen = payload[40].toInt() and 0xFF
        if (payload.size < 41 + nameLen) return
        val rawName = String(payload, 41, nameLen, Charsets.UTF_8)
        val name = sanitize(rawName.ifBlank { "foto.jpg" })

        synchronized(lock) {
            // A busy receiver declines the new offer with CANCEL_ERROR and leaves the running
            // transfer untouched.
            if (incoming != null) { sendCancel(id, CANCEL_ERROR); return }
        }
        // The temp file is named after the id in a cache subfolder; opening it with outputStream
        // truncates any earlier file of that name.
        val temp = try {
            val dir = java.io.File(context.cacheDir, "aktarim").apply { mkdirs() }
            java.io.File(dir, "$id.part")
        } catch (e: Throwable) { null }
            ?: run { sendCancel(id, CANCEL_ERROR); return }
        val out = try { temp.outputStream() } catch (e: Throwable) {
            sendCancel(id, CANCEL_ERROR); return
        }
        val job = IncomingJob(
            id = id, name = name, size = size, sha = sha, temp = temp,
            out = out, digest = MessageDigest.getInstance("SHA-256"),
        )
        synchronized(lock) { incoming = job }
        // RUNNING is reported before the accept frame leaves.
        emitIncoming(job, Transfer.State.RUNNING)
        // TRANSFER_ACCEPT (tip 0x51).
        transport.send(LinkFrame(LinkProtocol.TYPE_FILE_ACCEPT, 0, intBytes(id)))
        log("Fotoğraf alınıyor: ${job.name}")
    }

    private fun onChunk(payload: ByteArray) {
        // A chunk needs the 8-byte header plus at least one data byte.
        if (payload.size <= 8) return
        val id = LinkProtocol.readMsgId(payload) ?: return
        val job = synchronized(lock) { incoming } ?: return
        if (job.id != id) return
        val seq = readInt(payload, 4).toLong() and 0xFFFFFFFFL
        // Order is strict: with nextSeq 3, a chunk numbered 4 or a repeated 2 fails the transfer,
        // deletes the temp file and reports FAILED.
        if (seq != job.nextSeq) {
            // Parça sırası bozuldu — aktarımı düşür, doğrulama da baştan geçmez.
            log("Aktarım sırası bozuldu (${job.nextSeq} beklenirken $seq)")
            sendCancel(id, CANCEL_CORRUPT)
            abortIncoming(id, Transfer.State.FAILED)
            return
        }
        job.nextSeq++
        val data = payload.copyOfRange(8, payload.size)
        try {
            job.out.write(data)
            job.digest.update(data)
        } catch (e: Throwable) {
            sendCancel(id, CANCEL_ERROR)
            abortIncoming(id, Transfer.State.FAILED)
            return
        }
        job.received += data.size
        // Reports when received crosses a multiple of 16320: going from 16000 to 20000 with 4000
        // bytes gives 20000 % 16320 = 3680, which is less than 4000, so it emits.
        if (job.received % 16320 < data.size)
            emitIncoming(job, Transfer.State.RUNNING)
    }

    private fun finishIncoming(id: Int) {
        val job = synchronized(lock) { incoming } ?: return
        if (job.id != id) return
        try { job.out.flush(); job.out.close() } catch (_: Throwable) {}
        // Bütünlük SHA-256'sı — uymazsa dosya galeriye HİÇ gitmez.
        val ok = job.digest.digest().contentEquals(job.sha)
        if (!ok) {
            log("Aktarım doğrulanamadı — dosya atıldı")
            try { job.temp.delete() } catch (_: Throwable) {}
            synchronized(lock) { incoming = null }
            emitIncoming(job, Transfer.State.FAILED)
            return
        }
        // An exception in store becomes null and then FAILED; the temp file is deleted in both
        // outcomes.
        val path = try { store(job) } catch (e: Throwable) { null }
        try { job.temp.delete() } catch (_: Throwable) {}
        synchronized(lock) { incoming = null }
        if (path == null) {
            emitIncoming(job, Transfer.State.FAILED)
            return
        }
        // Reports doneBytes equal to size and passes the same snapshot to both callbacks; path is
        // a content URI string on Q and later, otherwise an absolute file path.
        val done = Transfer(job.id, job.name, job.size, job.size, false,
            Transfer.State.COMPLETE, path)
        onProgress(done)
        onReceived(done)
        log("Fotoğraf alındı: ${job.name}")
    }

    /** Önbellekteki dosyayı kalıcı konuma yazar; yol döner. */
    private fun store(job: IncomingJob): String? {
        // On Q and later a MediaStore row under Pictures/LaserDeck receives the bytes; before Q
        // the file goes to the app's external Pictures/LaserDeck, replacing a file of the same
        // name.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, job.name)
                put(MediaStore.Images.Media.MIME_TYPE, mimeFor(job.name))
                put(MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/$DIR_NAME")
            }
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return null
            // null covers both openOutputStream returning null and the copy throwing.
            val copied = runCatching {
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    job.temp.inputStream().use { inp -> inp.copyTo(out) }
                }
            }.getOrNull()
            // A row that did not get its bytes is deleted, so no empty image stays in the gallery.
            if (copied == null) { runCatching { context.contentResolver.delete(uri, null, null) }; return null }
            uri.toString()
        } else {
            val dir = java.io.File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                DIR_NAME).apply { mkdirs() }
            val dest = java.io.File(dir, job.name)
            job.temp.inputStream().use { inp -> dest.outputStream().use { inp.copyTo(it) } }
            dest.absolutePath
        }
    }

    // Does nothing unless id matches the current incoming job; used for peer cancels, order
    // errors, write errors and link loss.
    private fun abortIncoming(id: Int, state: Transfer.State) {
        val job = synchronized(lock) { incoming } ?: return
        if (job.id != id) return
        try { job.out.close() } catch (_: Throwable) {}
        try { job.temp.delete() } catch (_: Throwable) {}
        synchronized(lock) { incoming = null }
        emitIncoming(job, state)
    }

    /** Köprü koptu / temizlik: her iki yöndeki aktarım ölür, dosya atılır. */
    private fun abortAll(reason: Int) {
        // The outgoing job is only flagged; its worker notices and reports through finishOutgoing.
        synchronized(lock) { outgoing?.cancelled = true }
        synchronized(lock) { incoming }?.let { abortIncoming(it.id, Transfer.State.CANCELLED) }
        if (reason == CANCEL_LINK) log("Hat koptu, aktarım durdu")
    }

    // ---- Yardımcılar ----

    private fun readMeta(uri: Uri): Pair<String, Long>? {
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
                if (!c.moveToFirst()) return@use null
                val name = if (nameIdx >= 0) c.getString(nameIdx) ?: "foto.jpg" else "foto.jpg"
                // SIZE bilinmiyorsa -1 döner; sendFile bunu reddeder.
                val size = if (sizeIdx >= 0) c.getLong(sizeIdx) else -1L
                Pair(name, size)
            }
        } catch (e: Throwable) { null }
    }

    // Throws when the stream cannot be opened, which runOutgoing turns into FAILED.
    private fun digestOf(uri: Uri): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("akış açılamadı")
        stream.use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest()
    }

    // Cancel payload is the 4-byte id followed by one reason byte.
    private fun sendCancel(id: Int, reason: Int) {
        // TRANSFER_CANCEL (tip 0x54).
        transport.send(LinkFrame(LinkProtocol.TYPE_FILE_CANCEL, 0,
            intBytes(id) + byteArrayOf(reason.toByte())))
    }

    private fun emit(job: OutgoingJob, state: Transfer.State) =
        onProgress(Transfer(job.id, job.name, job.size, job.sent, true, state))

    private fun emitIncoming(job: IncomingJob, state: Transfer.State) =
        onProgress(Transfer(job.id, job.name, job.size, job.received, false, state))

    /** Dosya adı yolu kurcalayamasın: yalnız güvenli karakterler, uzunluk sınırlı. */
    private fun sanitize(name: String): String {
        val cleaned = name.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
        return cleaned.ifBlank { "foto.jpg" }
    }

    // Matches suffixes case-insensitively; any other name is labelled image/jpeg.
    private fun mimeFor(name: String): String = when {
        name.endsWith(".png", true) -> "image/png"
        name.endsWith(".webp", true) -> "image/webp"
        name.endsWith(".heic", true) -> "image/heic"
        else -> "image/jpeg"
    }

    private fun intBytes(v: Int) = ByteArray(4).also { writeInt(it, 0, v) }
    // Little-endian: 0x01020304 is written as 04 03 02 01.
    private fun writeInt(dst: ByteArray, off: Int, v: Int) {
        dst[off] = (v and 0xFF).toByte(); dst[off + 1] = ((v shr 8) and 0xFF).toByte()
        dst[off + 2] = ((v shr 16) and 0xFF).toByte(); dst[off + 3] = ((v shr 24) and 0xFF).toByte()
    }
    // Inverse of writeInt, reading the same byte order.
    private fun readInt(src: ByteArray, off: Int): Int =
        (src[off].toInt() and 0xFF) or ((src[off + 1].toInt() and 0xFF) shl 8) or
            ((src[off + 2].toInt() and 0xFF) shl 16) or ((src[off + 3].toInt() and 0xFF) shl 24)

    // Drops an incoming transfer as CANCELLED and flags the outgoing one, without logging a link
    // loss.
    fun release() = abortAll(reason = CANCEL_USER)

    companion object {
        // Wait limits for the peer's accept and for each blocking chunk send, and the poll
        // interval while audio is active.
        private const val ACCEPT_TIMEOUT_MS = 15_000L
        private const val SEND_TIMEOUT_MS = 8_000L
        private const val AUDIO_POLL_MS = 200L
        private const val DIR_NAME = "LaserDeck"
        // Reason codes travel as the single byte at the end of a cancel frame.
        const val CANCEL_USER = 0x00
        const val CANCEL_ERROR = 0x01
        const val CANCEL_LINK = 0x02
        const val CANCEL_CORRUPT = 0x03
    }
}
