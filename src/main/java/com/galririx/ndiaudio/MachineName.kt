package com.galririx.ndiaudio

// Trattini e underscore restano ammessi.
private val NOT_ALLOWED = Regex("[^\\p{L}\\p{N} _-]+")
private val SPACES = Regex("\\s+")

/** Nome macchina NDI: nome del dispositivo ripulito (o il modello, o "Android"), al massimo
 * 32 caratteri, seguito dagli ultimi 4 caratteri dell'ANDROID_ID ("0000" se manca). */
fun ndiMachineName(deviceName: String?, model: String?, androidId: String?): String {
    // The second trim is needed because take(32) can stop right after a space.
    fun clean(raw: String?): String =
        (raw ?: "")
            .replace(NOT_ALLOWED, " ")
            .replace(SPACES, " ")
            .trim()
            .take(32)
            .trim()

    // A name made only of disallowed characters cleans to empty and falls back to the model.
    val base = clean(deviceName).ifEmpty { clean(model) }.ifEmpty { "Android" }
    // An ID shorter than 4 characters is kept whole.
    val id4 = (androidId ?: "").takeLast(4).ifEmpty { "0000" }
    return "$base-$id4"
}
