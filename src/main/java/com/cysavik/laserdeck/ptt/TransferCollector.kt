/*
 * Forwards each FileTransferManager.Transfer to MainActivity.renderTransfer one at a time; unlike
 * the board and carrier collectors, the emitted value reaches the activity.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.files.FileTransferManager
import kotlinx.coroutines.flow.FlowCollector

/** 把每個 [FileTransferManager.Transfer] 交給 [MainActivity.renderTransfer]。 */
internal class TransferCollector(private val activity: MainActivity) : FlowCollector<FileTransferManager.Transfer> {
    override suspend fun emit(value: FileTransferManager.Transfer) { activity.renderTransfer(value) }
}
