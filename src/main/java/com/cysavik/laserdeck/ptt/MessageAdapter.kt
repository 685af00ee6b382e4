/*
 * Turns a snapshot of chat messages into list rows. submit copies the list and calls
 * notifyDataSetChanged, and getView then reuses or inflates a row_message view, keeping its child
 * lookups in a Holder stored as the view tag. bind fills that Holder from one message, including
 * side alignment, the rule lines, text, the photo thumbnail and a time-plus-state line. Thumbnails
 * come from thumbnail, which reads image bounds first, picks a power-of-two sample size, decodes a
 * second time and caches the result by path. open reads through ContentResolver for content:/file:
 * URIs and otherwise from the filesystem.
 */
package com.cysavik.laserdeck.ptt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cysavik.laserdeck.ptt.chat.ChatMessage
import com.cysavik.laserdeck.ptt.ui.TransmissionRule

import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sohbet listesinin adaptörü: her [ChatMessage] bir row_message satırı olur.
 * Giden mesaj sağa, gelen sola yaslanır; iletim çizgisi gönderenin tarafında durur.
 */
class MessageAdapter(private val context: Context) : BaseAdapter() {

    private var items: List<ChatMessage> = emptyList()
    private val inflater = LayoutInflater.from(context)
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val lazerColor = context.getColor(R.color.lazer)
    private val solukColor = context.getColor(R.color.soluk)

    // Küçültülmüş fotoğraflar; liste kaydıkça aynı dosya yeniden çözülmez.
    private val thumbs = LruCache<String, Bitmap>(24)

    /** Listenin tamamını yeni anlık görüntüyle değiştirir; boş liste ekranı temizler. */
    fun submit(list: List<ChatMessage>) {
        // Copying means later changes to the caller's list do not reach the rows until the next
        // submit.
        items = list.toList()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ChatMessage = items[position]

    /**
     * Stable ids hold only while each message id is unique within the list.
     */
    override fun getItemId(position: Int): Long = items[position].id.toLong()

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView already carries its Holder tag, so only fresh inflations build
        // one.
        val view = convertView ?: inflater.inflate(R.layout.row_message, parent, false).also {
            it.tag = Holder(it)
        }
        bind(view.tag as Holder, items[position])
        return view
    }

    private fun bind(h: Holder, m: ChatMessage) {
        // Recycled rows keep the previous message's state, so every branch here sets both cases.
        h.row.gravity = if (m.outgoing) Gravity.END else Gravity.START
        // Çizgi gönderenin tarafında: gelen başta, giden sonda.
        h.ruleStart.visibility = if (m.outgoing) View.GONE else View.VISIBLE
        h.ruleEnd.visibility = if (m.outgoing) View.VISIBLE else View.GONE
        h.ruleStart.setRule(TransmissionRule.Style.SOLID, solukColor)
        h.ruleEnd.setRule(TransmissionRule.Style.SOLID, lazerColor)

        h.txtBody.text = m.text
        val thumb = m.attachment?.let { thumbnail(it) }
        // A null thumb also clears a picture left over from a recycled row.
        h.imgAttachment.setImageBitmap(thumb)
        h.imgAttachment.visibility = if (thumb != null) View.VISIBLE else View.GONE

        val time = timeFormat.format(Date(m.timestamp))
        // For example, SENT at 14:05 gives "14:05 · " plus the msg_sent text, while INCOMING shows
        // only "14:05".
        h.txtMeta.text = stateText(m.state)?.let { "$time · $it" } ?: time
    }

    private fun stateText(state: ChatMessage.State): String? = when (state) {
        ChatMessage.State.QUEUED -> context.getString(R.string.msg_queued)
        ChatMessage.State.SENT -> context.getString(R.string.msg_sent)
        ChatMessage.State.DELIVERED -> context.getString(R.string.msg_delivered)
        ChatMessage.State.INCOMING -> null
    }

    /** Eki (content Uri ya da dosya yolu) küçülterek çözer; okunamazsa null. */
    private fun thumbnail(path: String): Bitmap? {
        // Only successful decodes are cached, so an unreadable path is retried on every bind.
        thumbs.get(path)?.let { return it }
        val bmp = runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open(path)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // For a 1000×800 image, halving gives 500×400, which is at least 240 on both sides, so
            // sample becomes 2. The next halving, 250×200, falls below 240, so decoding happens at
            // 500×400. If the bounds could not be read, the sizes are not positive and sample
            // stays 1.
            while (bounds.outWidth / (sample * 2) >= THUMB_PX && bounds.outHeight / (sample * 2) >= THUMB_PX) {
                sample *= 2
            }
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // A failed open, a failed decode or any thrown exception ends in null through
            // getOrNull.
            open(path)?.use { BitmapFactory.decodeStream(it, null, opts) }
        }.getOrNull() ?: return null
        thumbs.put(path, bmp)
        return bmp
    }

    private fun open(path: String): InputStream? =
        if (path.startsWith("content:") || path.startsWith("file:")) {
            context.contentResolver.openInputStream(Uri.parse(path))
        } else {
            File(path).takeIf { it.isFile }?.inputStream()
        }

    private class Holder(v: View) {
        /**
         * checkNotNull fails immediately if row_message lacks one of these ids.
         */
        val row: LinearLayout = checkNotNull(v.findViewById<LinearLayout>(R.id.row))
        val txtBody: TextView = checkNotNull(v.findViewById<TextView>(R.id.txtBody))
        val imgAttachment: ImageView = checkNotNull(v.findViewById<ImageView>(R.id.imgAttachment))
        val txtMeta: TextView = checkNotNull(v.findViewById<TextView>(R.id.txtMeta))
        val ruleStart: TransmissionRule = checkNotNull(v.findViewById<TransmissionRule>(R.id.ruleStart))
        val ruleEnd: TransmissionRule = checkNotNull(v.findViewById<TransmissionRule>(R.id.ruleEnd))
    }

    companion object {
        /**
         * Smallest edge a downsampled thumbnail keeps.
         */
        private const val THUMB_PX = 240
    }
}
