/*
 * Signals that the plan's simultaneous-screen limit was exceeded; a null or blank message is
 * replaced by a fixed default.
 */
package com.welnerix.tv;

final class SessionLimitExceededException extends Exception {
    SessionLimitExceededException(String message) {
        super(
                message == null || message.trim().isEmpty()
                        ? "Se supero el maximo de pantallas simultaneas de tu plan."
                        : message
        );
    }
}
