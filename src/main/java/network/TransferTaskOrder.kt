package network

import network.FileTransferManager.TransferTask

/**
 * Lower priority values come first, and ties go to the smaller localId.
 */
internal val transferTaskOrder =
        compareBy<TransferTask> { it.priority }
                .thenBy { it.localId } // Если приоритет одинаков, старые сообщения (меньший ID) первыми
