/*
 * Holds a fixed language code and access token. toString returns only the code, which keeps the
 * token out of string output.
 */
package co.quadano.sdk.utils;

public class LanguageConfig {
    private final String languageCode;
    private final String accessToken;

    public LanguageConfig(String languageCode, String accessToken) {
        this.languageCode = languageCode;
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    @Override
    public String toString() {
        return languageCode;
    }

}
