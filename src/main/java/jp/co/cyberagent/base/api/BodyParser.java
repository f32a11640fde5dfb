/*
 * Converts a response body string into an instance of the requested class, signalling bad input
 * with IOException.
 */
package jp.co.cyberagent.base.api;

import java.io.IOException;

public interface BodyParser {
    <T> T parse(String json, Class<T> clazz) throws IOException;
}
