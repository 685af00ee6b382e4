/*
 * Keeps an encrypted file store that opens only while a connected peer supplies its half of the
 * key. unlock sends a request frame, and handle, fed by the collector started in init, both
 * answers peers' requests with this device's half and turns a matching reply into the session key,
 * then publishes UNLOCKED, lists entries and starts the auto-lock timer. addFile, openFile and
 * refresh all read the shared sessionKey, which lock zeroes and clears. lock also runs whenever
 * the transport leaves Connected.
 */
package com.cysavik.laserdeck.ptt.modules

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.transport.FrameTransport
import com.cysavik.laserdeck.ptt.transport.TransportState
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Proximity file vault. The session key is derived from this device's random
 * 32-byte half and the half the peer sends back over the link:
 * key = SHA-256(sort_by_bytes(a, b)). Files are stored AES-GCM encrypted; the
 * decrypted cache is wiped when the vault locks.
 */
class ProximityVault(
    private val context: Context,
    private val transport: FrameTransport,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
    // Proximity hook: must return true before this device hands its half to a
    // requesting peer. Injected by the app.
    private val proximityOk: () -> Boolean = { true }
) {
    // lock leaves NO_PEER in place instead of writing LOCKED, so a failed unlock for lack of a
    // link stays visible after the channel-loss lock runs.
    enum class State { LOCKED, UNLOCKING, UNLOCKED, DENIED, NO_PEER }
    // bytes is the on-disk size, not the content size: a 100-byte file named "a.txt" is stored as
    // 12 IV + 2 length + 5 name + 100 content + 16 tag = 135.
    data class Entry(val id: String, val name: String, val bytes: Long)

    private val _state = MutableStateFlow(State.LOCKED)
    val state: StateFlow<State> = _state
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val dir = File(context.filesDir, DIR).apply { mkdirs() }
    private val random = SecureRandom()

    // Written by handle on an IO thread and read by callers on other threads, hence the volatile.
    @Volatile private var sessionKey: ByteArray? = null
    // Each timer job is cancelled before it is replaced, and lock cancels both, so at most one of
    // each is pending.
    private var unlockJob: Job? = null
    private var autoLockJob: Job? = null

    // Stable-per-device random half, persisted in prefs; regenerated when it is
    // missing, unreadable or not 32 bytes long.
    private val myHalf: ByteArray by lazy {
        // A decode failure becomes null through runCatching, and a wrong length is rejected, so
        // both fall through to newHalf, which overwrites the stored value.
        prefs.getString(KEY_HALF, null)?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
            ?.takeIf { it.size == HALF_BYTES } ?: newHalf()
    }

    init {
        scope.launch(Dispatchers.IO) {
            transport.incoming.collect { frame -> handle(frame) }
        }
        // Channel loss → instant lock + purge the decrypted cache.
        scope.launch(Dispatchers.IO) {
            // A StateFlow emits its current value first, so a vault built while disconnected and
            // still LOCKED does nothing here.
            transport.state.collect { ts ->
                if (ts !is TransportState.Connected && _state.value != State.LOCKED)
                    lock()
            }
        }
    }

    private fun newHalf(): ByteArray {
        val b = ByteArray(HALF_BYTES).also { random.nextBytes(it) }
        prefs.edit().putString(KEY_HALF, Base64.encodeToString(b, Base64.NO_WRAP)).apply()
        return b
    }

    fun unlock() {
        // Calling again while UNLOCKING resends the request and restarts the timeout.
        if (_state.value == State.UNLOCKED) return
        if (transport.state.value !is TransportState.Connected) {
            _state.value = State.NO_PEER; return
        }
        _state.value = State.UNLOCKING
        // 103: unlock request
        transport.send(LinkFrame(LinkProtocol.TYPE_VAULT_REQUEST, 0, ByteArray(0)))
        unlockJob?.cancel()
        unlockJob = scope.launch {
            delay(UNLOCK_TIMEOUT_MS)
            // The state check stops a timeout that was not cancelled in time from overriding a
            // reply already handled.
            if (_state.value == State.UNLOCKING) {
                _state.value = State.DENIED
                log("Kasa: karşı taraf yanıt vermedi")
            }
        }
    }

    fun lock() {
        unlockJob?.cancel(); autoLockJob?.cancel()
        wipeOpened()
        sessionKey?.fill(0); sessionKey = null
        _entries.value = emptyList()
        if (_state.value != State.NO_PEER) _state.value = State.LOCKED
    }

    // 103: peer asks for our half; 104: peer's half in reply to our request.
    private fun handle(frame: LinkFrame) {
        when (frame.type) {
            LinkProtocol.TYPE_VAULT_REQUEST -> {
                // Requests are answered whatever this device's own state is; only the proximity
                // hook can refuse them.
                if (!proximityOk()) {
                    log("Kasa: yakınlık koşulu sağlanmadı, anahtar verilmedi")
                    return
                }
                transport.send(LinkFrame(LinkProtocol.TYPE_VAULT_HALF, 0, myHalf))
            }
            // Replies are taken only while UNLOCKING, so a half that arrives unasked or after the
            // timeout set DENIED is ignored, as is any payload not 32 bytes long.
            LinkProtocol.TYPE_VAULT_HALF -> if (frame.payload.size == HALF_BYTES &&
                _state.value == State.UNLOCKING) {
                unlockJob?.cancel()
                sessionKey = deriveKey(myHalf, frame.payload)
                _state.value = State.UNLOCKED
                refresh()
                armAutoLock()
                log("Kasa açıldı")
            }
        }
    }

    private fun deriveKey(a: ByteArray, b: ByteArray): ByteArray {
        // Ordering the halves lets both devices hash the same pair in the same order. For halves
        // starting 0x10 and 0xF0, the unsigned compare puts 0x10 first on both sides; a signed
        // compare would read 0xF0 as -16.
        val (x, y) = if (compare(a, b) <= 0) a to b else b to a
        return MessageDigest.getInstance("SHA-256").run { update(x); update(y); digest() }
    }
    private fun compare(a: ByteArray, b: ByteArray): Int {
        // Loops over a only and indexes b, so b must be at least as long; here both are 32 bytes.
        for (i in a.indices) { val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return d }
        return 0
    }

    private fun armAutoLock() {
        autoLockJob?.cancel()
        autoLockJob = scope.launch {
            // The timer starts at unlock and is not restarted by file activity, so the vault locks
            // five minutes after opening.
            delay(AUTO_LOCK_MS)
            log("Kasa kendiliğinden kilitlendi")
            lock()
        }
    }

    /** Encrypt and store a file from a content Uri under the session key. */
    fun addFile(uri: Uri, displayName: String) {
        // Does nothing while locked.
        val key = sessionKey ?: return
        scope.launch(Dispatchers.IO) { addFileBlocking(uri, displayName, key) }
    }

    private fun addFileBlocking(uri: Uri, displayName: String, key: ByteArray): Boolean = runCatching {
        val plain = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return false
        // name lives INSIDE the ciphertext: [nameLen u16][name][content]
        val nameBytes = displayName.toByteArray(Charsets.UTF_8)
        val packed = ByteArray(2 + nameBytes.size + plain.size)
        // Length is little-endian: a 300-byte name (0x12C) gives packed[0] = 0x2C and packed[1] =
        // 0x01.
        packed[0] = (nameBytes.size and 0xFF).toByte()
        packed[1] = ((nameBytes.size shr 8) and 0xFF).toByte()
        nameBytes.copyInto(packed, 2)
        plain.copyInto(packed, 2 + nameBytes.size)

        // A fresh random IV is drawn for each file and written ahead of the ciphertext, which ends
        // with the 16-byte GCM tag.
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val enc = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        }.doFinal(packed)
        // The suffix from nextInt(9999) ranges from 0 to 9998.
        val id = "${System.currentTimeMillis()}_${random.nextInt(9999)}.kasa"
        File(dir, id).outputStream().use { it.write(iv); it.write(enc) }
        refresh(); true
    }.getOrDefault(false)

    private fun wipeOpened() {
        // The whole opened-file folder is removed, and any error is ignored.
        runCatching { File(context.cacheDir, "kasa-acik").deleteRecursively() }
    }

    /** Decrypt to the app cache for viewing; the cache is wiped on lock. */
    fun openFile(id: String): File? {
        val key = sessionKey ?: return null
        // Rejecting separators and ".." keeps the lookup inside the vault folder.
        if (id.contains('/') || id.contains('\\') || id.contains("..")) return null
        return runCatching {
            val f = File(dir, id); if (!f.exists()) return null
            val all = f.readBytes()
            // A wrong key or altered bytes make doFinal throw on the tag check, and runCatching
            // turns that into null.
            if (all.size <= IV_BYTES) return null
            val iv = all.copyOfRange(0, IV_BYTES)
            val plain = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            }.doFinal(all.copyOfRange(IV_BYTES, all.size))
            // Reads back the little-endian length written by addFileBlocking.
            val nameLen = (plain[0].toInt() and 0xFF) or ((plain[1].toInt() and 0xFF) shl 8)
            val name = String(plain, 2, nameLen, Charsets.UTF_8)
            val content = plain.copyOfRange(2 + nameLen, plain.size)
            val out = File(context.cacheDir, "kasa-acik").apply { mkdirs() }
            // Only letters, digits, dots and underscores survive, so "my report.pdf" is written as
            // "myreport.pdf", and two names that filter to the same result overwrite each other.
            val safe = name.filter { it.isLetterOrDigit() || it == '.' || it == '_' }
            File(out, safe).apply { writeBytes(content) }
        }.getOrNull()
    }

    fun deleteFile(id: String) {
        // Deletion works while locked; refresh then just clears the entries.
        if (!id.contains('/') && !id.contains('\\') && !id.contains("..")) {
            runCatching { File(dir, id).delete() }
        }
        refresh()
    }

    private fun refresh() {
        val key = sessionKey ?: run { _entries.value = emptyList(); return }
        scope.launch(Dispatchers.IO) {
            _entries.value = runCatching {
                // Files that fail to decrypt under the current key are dropped by mapNotNull, and
                // the rest are sorted by display name.
                dir.listFiles()?.mapNotNull { f ->
                    peekName(f, key)?.let { Entry(f.name, it, f.length()) }
                }?.sortedBy { it.name } ?: emptyList()
            }.getOrDefault(emptyList())
        }
    }

    // Decrypts the whole file to read only the name, because GCM checks the tag over the full
    // ciphertext.
    private fun peekName(f: File, key: ByteArray): String? = runCatching {
        val all = f.readBytes(); if (all.size <= IV_BYTES) return null
        val plain = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, all.copyOfRange(0, IV_BYTES)))
        }.doFinal(all.copyOfRange(IV_BYTES, all.size))
        val len = (plain[0].toInt() and 0xFF) or ((plain[1].toInt() and 0xFF) shl 8)
        String(plain, 2, len, Charsets.UTF_8)
    }.getOrNull()

    // Counts every file in the folder, whatever key it was written with, and works while locked.
    fun fileCount(): Int = runCatching { dir.listFiles()?.size ?: 0 }.getOrDefault(0)
    // lock already wipes the opened files, so the second wipe repeats it.
    fun release() { lock(); wipeOpened() }

    companion object {
        private const val PREFS = "kasa"
        private const val DIR = "kasa"
        private const val KEY_HALF = "yarim"
        private const val HALF_BYTES = 32
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128
        private const val UNLOCK_TIMEOUT_MS = 8_000L
        private const val AUTO_LOCK_MS = 5 * 60_000L
    }
}
