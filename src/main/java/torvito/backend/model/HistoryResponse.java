/*
 * Turns a history reply into two mixed lists, pending and completed, whose entries may be Ad,
 * Referrer or Cashback objects. For a JSON object, deserialize reads success and message and then
 * passes each array to processData. processData picks a type for each element by checking keys in
 * a fixed order: a non-empty "ad_id" first, then "r_name", then "id". An element that matches none
 * of these is dropped. Input that is not an object falls back to plain Gson binding.
 */
package torvito.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HistoryResponse extends Response
{
    public Object[] pending;
    public Object[] completed;

    public static class Deserializer implements JsonDeserializer<HistoryResponse>
    {
        @Override
        public HistoryResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
        {

            // Plain Gson with no adapters, so the fallback and the per-element binding never
            // re-enter this deserializer.
            Gson gson=new Gson();

            JsonObject jsonObject;
            try
            {
                jsonObject=(JsonObject)json;
            }
            catch (ClassCastException e)
            {
                // not a JSON object: parse it as a plain response
                return gson.fromJson(json,HistoryResponse.class);
            }

            HistoryResponse result=new HistoryResponse();

            result.success=jsonObject.get("success").getAsBoolean();
            result.message=jsonObject.get("message").getAsString();

            // Both "pending" and "completed" are required here, unlike the optional arrays in
            // AdsResponse. A missing key makes get return null, and getAsJsonArray then throws
            // NullPointerException.
            List<Object> pendingList=processData(jsonObject.get("pending").getAsJsonArray(),gson);
            result.pending=pendingList.toArray(new Object[pendingList.size()]);

            List<Object> completedList=processData(jsonObject.get("completed").getAsJsonArray(),gson);
            result.completed=completedList.toArray(new Object[completedList.size()]);

            return result;
        }

        /**
         * Returns the recognised elements in input order, each bound by plain Gson to the first
         * type whose key check passes.
         */
        private List<Object> processData(JsonArray array, final Gson gson)
        {
            List<Object> result=new ArrayList<>();

            for (JsonElement p : array)
            {
                // Every element must be a JSON object, or the cast throws ClassCastException.
                JsonObject obj=(JsonObject)p;

                // Ad
                if (obj.has("ad_id"))
                {
                    String adId=null;
                    // A JSON null or nested object value throws UnsupportedOperationException from
                    // getAsString. It is caught so adId stays null and the next key is tried.
                    try
                    {
                        adId=obj.get("ad_id").getAsString();
                    }
                    catch (UnsupportedOperationException e)
                    {
                    }
                    // Example: {"ad_id":"","id":"7"} fails here because ad_id is empty, has no
                    // r_name, and then becomes a Cashback through its "id".
                    if (adId!=null && !adId.isEmpty())
                    {
                        result.add(gson.fromJson(obj,Ad.class));
                        // continue skips the later checks, so an object with both ad_id and id
                        // becomes only an Ad.
                        continue;
                    }
                }

                // Referrer
                if (obj.has("r_name"))
                {
                    String rName=null;
                    try
                    {
                        rName=obj.get("r_name").getAsString();
                    }
                    catch (UnsupportedOperationException e)
                    {
                    }
                    if (rName!=null && !rName.isEmpty())
                    {
                        result.add(gson.fromJson(obj,Referrer.class));
                        continue;
                    }
                }

                // Cashback
                if (obj.has("id"))
                {
                    String id=null;
                    try
                    {
                        id=obj.get("id").getAsString();
                    }
                    catch (UnsupportedOperationException e)
                    {
                    }
                    // Last check, so no continue is needed. An element that fails it adds nothing
                    // to the result.
                    if (id!=null && !id.isEmpty())
                    {
                        result.add(gson.fromJson(obj,Cashback.class));
                    }
                }
            }

            return result;
        }
    }
}
