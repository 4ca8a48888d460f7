package com.calsalio.messenger

import java.io.File

/**
 * Only the file's name is stored, not its full path.
 */
suspend fun MainViewModel.storeGroupAvatarName(groupId: String, file: File) {
    // AvatarBox looks this name up in GlobalState.uploadsDir, so the file must be in that folder.
    dao.updateAvatar(groupId, file.name)
}
