package com.jalrivio.calibration.pyroscience;

/** PyroScience exception, wrapping device error responses with severity classification. */
public class PyroScienceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private static final String ERROR_PREFIX = "#ERRO";

    private final ProtocolError error;

    /**
     * Creates an exception from a PyroScience error code.
     *
     * @param errorCode negative error code from the device response
     * @param context optional context string (e.g. the command that failed), may be {@code null}
     */
    public PyroScienceException(int errorCode, String context) {
        super(formatError(errorCode, context));
        // Null for unmapped codes, which makes isRetryable false.
        this.error = ProtocolError.fromCode(errorCode);
    }

    /** Creates a generic exception with a custom message. */
    public PyroScienceException(String message) {
        super(message);
        this.error = null;
    }

    /**
     * Whether the given response string indicates an error.
     *
     * <p>PyroScience error responses start with {@code #ERRO} (e.g. {@code "#ERRO-28"}).
     */
    public static boolean isErrorResponse(String response) {
        // Trimming accepts surrounding whitespace and line endings, e.g. " #ERRO-28\r\n".
        return response != null && response.trim().startsWith(ERROR_PREFIX);
    }

    /** Whether the device reported a transient error that is safe to retry. */
    public boolean isRetryable() {
        return error != null && error.isRetryable();
    }

    /**
     * Extracts the error code from a PyroScience error response string.
     *
     * @param response the response string (e.g. {@code "#ERRO-28"})
     * @return the parsed error code, or {@code 0} if not an error response
     */
    public static int parseErrorCode(String response) {
        // A null response throws NullPointerException here, unlike isErrorResponse.
        String trimmed = response.trim();
        if (trimmed.startsWith(ERROR_PREFIX)) {
            try {
                // The text after the prefix includes the sign: "#ERRO-28" gives −28, and "#ERRO
                // -28" also parses.
                return Integer.parseInt(trimmed.substring(ERROR_PREFIX.length()).trim());
            } catch (NumberFormatException e) {
                // E.g. "#ERROR" matches the prefix but "R" does not parse. The result has no
                // ProtocolError and is not retryable.
                throw new PyroScienceException("Malformed error response: " + response);
            }
        }
        // 0 is not a ProtocolError code, so it cannot be mistaken for a device error.
        return 0; // Not an error response
    }

    /** Formats an error code and optional context into a human-readable message. */
    private static String formatError(int errorCode, String context) {
        ProtocolError error = ProtocolError.fromCode(errorCode);
        String base = error != null ? error.toString() : "PyroScience error %d: Unknown error".formatted(errorCode);
        // E.g. "PyroScience error -28: Parameter out of range (SVS)".
        return (context != null) ? base + " (" + context + ")" : base;
    }
}
