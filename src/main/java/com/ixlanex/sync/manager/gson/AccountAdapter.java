/*
 * Lets Gson write and read accounts as their concrete subclasses. serialize wraps each account in
 * an object holding its class name and its own fields, and deserialize reads the class name to
 * pick the class to rebuild.
 */
package com.ixlanex.sync.manager.gson;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixlanex.sync.model.Account;

/**
 * Writes an account with the name of its concrete class, and reads it back as that class.
 */
public class AccountAdapter implements JsonSerializer<Account>, JsonDeserializer<Account> {

    private static final String TYPE = "type";
    private static final String DATA = "data";

    @Override
    public JsonElement serialize(Account account, Type type, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // Example output: {"type":"a.b.C","data":{...fields of C...}}.
        object.add(TYPE, new JsonPrimitive(account.getClass().getName()));
        object.add(DATA, context.serialize(account, account.getClass()));
        return object;
    }

    @Override
    public Account deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        String className = object.get(TYPE).getAsString();
        try {
            // The class is looked up by its fully qualified name; a name with no matching class
            // becomes a JsonParseException.
            return context.deserialize(object.get(DATA), Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("unknown account class " + className, e);
        }
    }
}
