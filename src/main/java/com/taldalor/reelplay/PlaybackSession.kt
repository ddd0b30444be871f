package com.taldalor.reelplay

/**
 * Estado de la reproducción VOD en curso, compartido entre PlayerScreen y MainActivity:
 * al salir de la app con una sesión activa se entra en PiP, y al parar la Activity se
 * llama a onBackgroundStop.
 */
object PlaybackSession {
    /** True while PlayerScreen is showing a title. */
    @Volatile var active = false
    /** Aspect ratio of the video, used for the PiP window. */
    @Volatile var aspectWidth = 16
    @Volatile var aspectHeight = 9
    /** True once PiP was asked for (button or leaving the app) and while the activity is in PiP. */
    @Volatile var pipRequested = false
    /** Set by PlayerScreen (pauses the player); MainActivity runs it in onStop. */
    @Volatile var onBackgroundStop: (() -> Unit)? = null
}
