// Stand-in for the CraftAR SDK's error (com.craftar.CraftARError); the SDK is not served by any registry.
package com.craftar;

public class CraftARError {
    public enum ERROR_CODES { COLLECTION_NOT_FOUND, REQUEST_FAILED }

    private final ERROR_CODES errorCode;
    private final String errorMessage;

    CraftARError(ERROR_CODES errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ERROR_CODES getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
