package com.jalrivio.calibration.pyroscience;

/** PyroScience device error codes with severity classification. */
enum ProtocolError {

    /**
     * Codes are the negative numbers after "#ERRO" in device responses. fromCode returns the first
     * match, so codes must stay unique.
     */
    GENERAL(-1, "General error", Level.CRITICAL),
    OPTICAL_CHANNEL_DNE(-2, "Optical channel does not exist", Level.CRITICAL),
    MEMORY_ACCESS_VIOLATION(-11, "Memory access violation (register does not exist or address out of range)", Level.CRITICAL),
    MEMORY_LOCKED(-12, "Memory locked (system register, write access denied)", Level.CRITICAL),
    /**
     * Only RETRY entries make isRetryable true; per their descriptions, the flash errors are
     * retried by repeating SVS.
     */
    FLASH_SAVE_ERROR(-13, "Flash save error (repeat SVS)", Level.RETRY),
    FLASH_ERASE_ERROR(-14, "Flash erase error (repeat SVS)", Level.RETRY),
    FLASH_INCONSISTENCY(-15, "RAM/flash inconsistency after SVS (repeat SVS)", Level.RETRY),
    UART_PARSE_ERROR(-21, "UART parse error (repeat command)", Level.RETRY),
    UART_RECEIVE_ERROR(-22, "UART receive error (device not ready or request not terminated)", Level.RETRY),
    UART_HEADER_ERROR(-23, "UART header error (header must contain only A-Z)", Level.RETRY),
    UART_BUFFER_OVERFLOW(-24, "UART buffer overflow", Level.CRITICAL),
    UNKNOWN_COMMAND(-26, "Unknown command", Level.CRITICAL),
    PARAMETER_OUT_OF_RANGE(-28, "Parameter out of range", Level.CRITICAL),
    I2C_TRANSFER_ERROR(-30, "I2C transfer error", Level.CRITICAL),
    TEMP_SENSOR_COMMUNICATION_FAILED(-40, "External temperature sensor communication failed", Level.CRITICAL),
    PERIPHERY_POWER_OFF(-41, "Periphery power not switched on", Level.CRITICAL);

    /** Indicates whether an error is transient (retryable) or permanent. */
    enum Level {
        /** Transient — the failed command may be repeated. */
        RETRY,
        /** Permanent — repeating the command will not help. */
        CRITICAL
    }

    private final int code;
    private final String description;
    private final Level level;

    ProtocolError(int code, String description, Level level) {
        this.code = code;
        this.description = description;
        this.level = level;
    }

    /** Returns the enum constant for the given error code, or {@code null} if unmapped. */
    public static ProtocolError fromCode(int code) {
        for (ProtocolError e : values()) {
            if (e.code == code) return e;
        }
        // Unmapped codes give null, which PyroScienceException treats as not retryable and formats
        // as "Unknown error".
        return null;
    }

    /** Whether this error is transient and can be retried. */
    public boolean isRetryable() {
        return this.level == Level.RETRY;
    }

    @Override
    public String toString() {
        // PyroScienceException uses this text as its message base, so changing it changes
        // exception messages.
        return "PyroScience error %d: %s".formatted(code, description);
    }
}
