package com.evvelin.xcertplay.airplay

/**
 * Listener para eventos do ciclo de vida da sessão AirPlay.
 */
interface AirPlaySessionListener {
    /** Sessão está ativa. */
    fun onSessionActive(session: AirPlaySession) {}

    /** Sessão encerrou. */
    fun onSessionEnded(session: AirPlaySession) {}

    /** Emite um comando AirPlay com seus parâmetros. */
    fun onCommand(session: AirPlaySession, type: String, params: Map<String, Any?>) {}

    /** Info de device recebida. */
    fun onDeviceInfo(session: AirPlaySession, info: AirPlayDeviceInfo) {}

    /** Erro de transporte. */
    fun onTransportError(message: String) {}

    /** Mensagem de debug. */
    fun onDebugLog(message: String) {}

    /** Pede que a UI do host seja exibida. */
    fun onHostUiRequested(session: AirPlaySession) {}

    /** Um frame de vídeo foi renderizado. */
    fun onVideoFrameRendered(session: AirPlaySession) {}
}
