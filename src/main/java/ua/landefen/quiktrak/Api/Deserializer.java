/*
 * Gson calls deserialize for each User value it reads. Only the JSON object under "Data" is passed
 * on to a plain Gson, which maps it by field name. Every other shape of answer gives null.
 */
package ua.landefen.quiktrak.Api;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ua.landefen.quiktrak.Models.User;

/**
 * Reads the server's login answer: the user stands under "Data" when the login is accepted. A
 * refused login has no "Data", and gives null, so callers tell it by a null response body.
 */
public class Deserializer implements JsonDeserializer<User> {

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A top-level array or primitive has no "Data" to read, so it counts as a refused login,
        // just like a missing key or a non-object "Data".
        JsonElement data = json.isJsonObject() ? json.getAsJsonObject().get("Data") : null;
        if (data == null || !data.isJsonObject()) {
            return null;
        }
        // A fresh Gson without this deserializer maps the nested object, so its fields are read by
        // their plain names.
        return new Gson().fromJson(data, User.class);
    }
}
