/*
 * Defines the frame-based contract shared by the PCM and AMR codecs. Its companion holds the codec
 * IDs, the call capability bit mask and the choice between AMR-WB and AMR-NB that each end of a
 * call makes from the two masks.
 */
package com.cysavik.laserdeck.ptt.audio

interface VoiceCodec {

    /** Örnekleme hızı (Hz). */
    val sampleRate: Int

    /** Bir akış karesinin örnek sayısı. */
    val frameSamples: Int

    fun encode(pcm: ShortArray): ByteArray?

    /**
     * @return PCM16 örnekleri, ya da dekoder çıktı vermediyse null.
     */
    fun decode(data: ByteArray): ShortArray?
    fun release()

    /** Codec kimliği (`ID_*` sabitlerinden biri). */
    val id: Int

    companion object {
        const val ID_PCM = 0
        const val ID_AMR_NB = 1
        const val ID_CODEC2 = 2
        const val ID_OPUS = 3
        const val ID_AMR_WB = 4

        /**
         * Çağrı için ilan edilen codec bit maskesi:
         *
         *  - **bit 0** `MASK_AMR_NB` — [ID_AMR_NB]
         *  - **bit 1** `MASK_AMR_WB` — [ID_AMR_WB]
         */
        const val MASK_AMR_NB = 0b01
        const val MASK_AMR_WB = 0b10

        /**
         * Bu cihazın ilan edeceği kodek maskesi. AMR-NB her zaman vardır;
         * AMR-WB, cihazda encoder'ı varsa eklenir.
         */
        fun localCallMask(): Int = (if (AmrCodec.wideBandSupported) MASK_AMR_WB else 0) or MASK_AMR_NB

        /**
         * Karşı tarafın ilan ettiği [remoteMask] ile yerel maskenin ikisinde de
         * AMR-WB varsa [ID_AMR_WB], yoksa [ID_AMR_NB] döner.
         */
        fun bestCallCodec(remoteMask: Int): Int {
            // Example: local 0b11 and remote 0b11 give WB, while remote 0b01 or a device without a
            // WB encoder gives NB. NB is returned even when the remote mask lacks its bit.
            val both = localCallMask() and remoteMask
            return if (both and MASK_AMR_WB != 0) ID_AMR_WB else ID_AMR_NB
        }

        /** [id] için codec örneği oluşturur. Bilinmeyen id → hata. */
        fun forId(id: Int): VoiceCodec = when (id) {
            // ID_CODEC2 and ID_OPUS have no branch here and reach the exception.
            ID_PCM -> PcmCodec()
            ID_AMR_NB -> AmrCodec.narrowBand()
            ID_AMR_WB -> AmrCodec.wideBand()
            else -> throw IllegalArgumentException("Desteklenmeyen codec id: $id")
        }
    }
}
