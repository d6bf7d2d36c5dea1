/*
 * Turns a server reply into an AdsResponse holding a success flag, a message, and arrays of ads
 * and cashback offers. A JSON object is read field by field. Any other element falls back to
 * Gson's default binding. A missing or non-array "ads" or "cashback" gives an empty array, never
 * null.
 */
package torvito.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AdsResponse extends Response
{
    public Ad[] ads;
    public Cashback[] cashback;

    public static class Deserializer implements JsonDeserializer<AdsResponse>
    {
        @Override
        public AdsResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
        {
            // A fresh Gson has no custom adapters registered, so the fallback below binds by
            // reflection and cannot call this deserializer again.
            Gson gson=new Gson();

            JsonObject jsonObject;
            try
            {
                // A JsonArray, JsonPrimitive or JsonNull throws ClassCastException here, which
                // sends it to the fallback.
                jsonObject=(JsonObject)json;
            }
            catch (ClassCastException e)
            {
                // not a JSON object: parse it as a plain response
                return gson.fromJson(json,AdsResponse.class);
            }

            AdsResponse result=new AdsResponse();

            // Both keys must be present, because get returns null for a missing key and the
            // chained call then throws NullPointerException.
            result.success=jsonObject.get("success").getAsBoolean();
            result.message=jsonObject.get("message").getAsString();

            List<Ad> adList=new ArrayList<>();
            JsonElement ads=jsonObject.get("ads");
            // Reads a list only when the element exists and is an array. Otherwise adList stays
            // empty.
            if (ads!=null && ads.isJsonArray())
            {
                for (JsonElement ad : ads.getAsJsonArray())
                {
                    // Each entry must be a JSON object, or the cast throws ClassCastException out
                    // of deserialize.
                    adList.add(gson.fromJson((JsonObject)ad,Ad.class));
                }
            }
            result.ads=adList.toArray(new Ad[adList.size()]);

            List<Cashback> cashbackList=new ArrayList<>();
            JsonElement cashback=jsonObject.get("cashback");
            if (cashback!=null && cashback.isJsonArray())
            {
                for (JsonElement c : cashback.getAsJsonArray())
                {
                    cashbackList.add(gson.fromJson((JsonObject)c,Cashback.class));
                }
            }
            result.cashback=cashbackList.toArray(new Cashback[cashbackList.size()]);

            return result;
        }
    }
}
