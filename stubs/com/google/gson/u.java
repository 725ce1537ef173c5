// Stand-in for the JSON library's syntax exception under its obfuscated name (unchecked; wraps the real one).
package com.google.gson;

public class u extends JsonParseException {

    public u(JsonSyntaxException cause) {
        super(cause.getMessage(), cause);
    }
}
