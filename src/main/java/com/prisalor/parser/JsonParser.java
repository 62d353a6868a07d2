package com.prisalor.parser;

import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.messages.MessageEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's answers: a message is an object of its MessageEntity fields,
 * a subscription topic an object of id, title and selected.
 */
public class JsonParser {

    /**
     * @return the messages of a JSON array, or null when the data can't be read
     */
    public static List<MessageEntity> parseMessages(final String dataToParse) {
        // Any failure, such as a non-array or an entry without "id", gives null for the whole
        // list, never a partial one.
        try {
            JSONArray array = new JSONArray(dataToParse);
            List<MessageEntity> result = new ArrayList<MessageEntity>();
            for (int i = 0; i < array.length(); i++) {
                result.add(parseMessage(array.getJSONObject(i)));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return the pushed message, marked new, or null when the data can't be read
     */
    public static MessageEntity parseRichNotification(final String dataToParse) {
        try {
            MessageEntity result = parseMessage(new JSONObject(dataToParse));
            // true here makes the message new: the tests read such messages back through
            // getMessages(true).
            result.setMarkAsRead(true);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return the topics of a JSON array, or null when the data can't be read
     */
    public static List<CommonListEntity> getSubscriptions(final String dataToParse) {
        try {
            JSONArray array = new JSONArray(dataToParse);
            List<CommonListEntity> result = new ArrayList<CommonListEntity>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Only "id" is required; a missing title becomes "" and a missing selected flag
                // false.
                result.add(new CommonListEntity(json.getString("id"), json.optString("title"), json.optBoolean("selected")));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only "id" is required; a missing text field becomes null, a missing number 0 and a missing
     * flag false.
     */
    private static MessageEntity parseMessage(final JSONObject json) throws JSONException {
        MessageEntity item = new MessageEntity();
        item.setId(json.getString("id"));
        item.setType(json.optInt("type"));
        item.setUrl(json.optString("url", null));
        item.setTabId(json.optString("tabId", null));
        item.setCategoryId(json.optString("categoryId", null));
        item.setDetailId(json.optString("detailId", null));
        item.setTimeStamp(json.optLong("timeStamp"));
        item.setPaths(json.optString("paths", null));
        item.setTitle(json.optString("title", null));
        item.setActiveTill(json.optLong("activeTill"));
        item.setLatitude(json.optString("latitude", null));
        item.setLongitude(json.optString("longitude", null));
        item.setRadius(json.optString("radius", null));
        item.setGeoFencingEnabled(json.optBoolean("geoFencingEnabled"));
        item.setDeleted(json.optBoolean("deleted"));
        return item;
    }
}
