/*
 * Default parser shared by every ApiBase call; JSON-to-object conversion is delegated to
 * JsonUtil.toObject.
 */
package jp.co.cyberagent.base.api;

import java.io.IOException;

import jp.co.cyberagent.base.util.JsonUtil;

public class JsonBodyParser implements BodyParser {

    @Override
    public <T> T parse(String json, Class<T> clazz) throws IOException {
        return JsonUtil.toObject(json, clazz);
    }
}
