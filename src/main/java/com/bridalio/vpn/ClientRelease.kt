package com.bridalio.vpn

/**
 * Опубликованная версия клиента. [url] — ссылка на артефакт, скачиваемый для
 * обновления, [digest] — его дайджест.
 */
internal data class ClientRelease(
    val version: String,
    val url: String,
    val notes: String,
    val build: Int,
    val digest: String,
)
