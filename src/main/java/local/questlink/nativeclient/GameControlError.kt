/*
 * Turns a failed HTTP response from the PC game service into an exception whose label is a Russian
 * message for the user. from reads the status and an optional reason from the JSON error body,
 * then takes the first matching case.
 */
package local.questlink.nativeclient

import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONObject

class GameControlError(val label: String) : Exception(label) {
    companion object {
        @Throws(IOException::class)
        fun from(connection: HttpURLConnection, launching: Boolean): GameControlError {
            // Reading the status may throw IOException, which from lets propagate.
            val status = connection.responseCode
            // The "reason" field is read from at most 2048 chars of the JSON error body.
            val reason = runCatching { connection.errorStream?.bufferedReader()?.use { reader ->
                val buffer = CharArray(2_048)
                var length = 0
                // The loop fills the buffer until end of stream or 2048 chars. A longer body is
                // cut off, its JSON fails to parse, and runCatching yields null, as does a missing
                // error stream.
                while (length < buffer.size) {
                    val read = reader.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                JSONObject(String(buffer, 0, length)).optString("reason")
            } }.getOrNull()
            // Order decides precedence. 401 or 403 wins over any reason, and a reason wins over
            // 409 or 404. For example, 409 with "steamvr_running" gives the SteamVR message, while
            // 409 without a reason and not launching falls through to the last case.
            val label = when {
                status == 401 || status == 403 -> "Нет доступа: проверьте сопряжение с ПК"
                reason == "game_moved" -> "Файл игры перемещён. На ПК добавьте его в библиотеку заново."
                reason == "steamvr_running" -> "На ПК открыт SteamVR. Закройте его и снова выберите игру."
                reason == "session_changed" -> "Сеанс игры на ПК изменился. Выберите игру ещё раз."
                status == 409 && launching -> "На ПК уже запущена игра."
                status == 404 -> "Обновите библиотеку и игровую службу на ПК"
                launching -> "ПК не смог запустить игру. Проверьте её путь и настройки на ПК"
                else -> "Проверьте подключение к ПК"
            }
            return GameControlError(label)
        }
    }
}
