/*
 * Holds the immutable result of an economy call: a success flag plus an error message that is
 * empty on success.
 */
package org.example.prommo.economy;

public final class PrommoEconomyResponse {
    private final boolean success;
    private final String errorMessage;

    private PrommoEconomyResponse(boolean success, String errorMessage) {
        this.success = success;
        // Null messages become empty strings, so errorMessage() never returns null.
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }

    public static PrommoEconomyResponse success() {
        return new PrommoEconomyResponse(true, null);
    }

    public static PrommoEconomyResponse failure(String message) {
        return new PrommoEconomyResponse(false, message);
    }

    public boolean transactionSuccess() {
        return success;
    }

    public String errorMessage() {
        return errorMessage;
    }
}
