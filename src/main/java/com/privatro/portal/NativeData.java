/*
 * Static helpers over org.json that turn checked JSONException into IllegalArgumentException and
 * map missing or null members to empty values, plus UUID creation and strict date parsing.
 */
package com.privatro.portal;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small JSON and validation helpers shared by the native field workflow modules. */
final class NativeData {
    /**
     * Arguments alternate key and value, and keys must be Strings; obj("id","7","version",2) gives
     * {"id":"7","version":2}, and a repeated key keeps its last value.
     */
    static JSONObject obj(Object... values){ JSONObject o = new JSONObject(); try { for(int i=0;i<values.length;i+=2) o.put((String)values[i], values[i+1]); } catch(JSONException e){ throw new IllegalArgumentException(e); } return o; }
    /**
     * Copies by serializing and parsing again, so nested objects are not shared with the source.
     */
    static JSONObject copy(JSONObject value){ try { return new JSONObject(value.toString()); } catch(JSONException e){ throw new IllegalArgumentException(e); } }
    /**
     * A missing or non-object member yields a new empty object; writes to it never reach parent.
     */
    static JSONObject object(JSONObject parent, String name){ JSONObject v=parent.optJSONObject(name); return v==null?new JSONObject():v; }
    static JSONArray array(JSONObject parent, String name){ JSONArray v=parent.optJSONArray(name); return v==null?new JSONArray():v; }
    /**
     * Entries that are not objects are skipped.
     */
    static List<JSONObject> rows(JSONArray values){ List<JSONObject> out=new ArrayList<>(); for(int i=0;i<values.length();i++){ JSONObject row=values.optJSONObject(i); if(row!=null)out.add(row); } return out; }
    /**
     * Checks isNull first so an explicit JSON null yields an empty string, the same as a missing
     * field.
     */
    static String text(JSONObject row, String field){ return row.isNull(field)?"":row.optString(field, ""); }
    /**
     * Returns the first non-empty of name, title, number, filename, label, in that order.
     */
    static String title(JSONObject row){ for(String key:new String[]{"name","title","number","filename","label"}) if(!text(row,key).isEmpty()) return text(row,key); return "Untitled"; }
    /**
     * Only the first character is uppercased: "in_progress" becomes "In progress".
     */
    static String label(String value){ value=value.replace('_',' '); return value.isEmpty()?value:Character.toUpperCase(value.charAt(0))+value.substring(1); }
    static void put(JSONObject object, String field, Object value){ try { object.put(field, value); } catch(JSONException e){ throw new IllegalArgumentException(e); } }
    static boolean contains(JSONArray values, String needle){ for(int i=0;i<values.length();i++) if(needle.equals(values.optString(i))) return true; return false; }
    /**
     * Shallow: each top-level key in patch replaces the whole base value, and base itself is
     * untouched because it is copied first.
     */
    static JSONObject merged(JSONObject base, JSONObject patch){ JSONObject merged=copy(base); Iterator<String> keys=patch.keys(); while(keys.hasNext()){ String key=keys.next(); put(merged,key,patch.opt(key)); } return merged; }
    static String id(){ return UUID.randomUUID().toString(); }
    /**
     * org.json rejects NaN and infinite numbers, which surfaces as this user message.
     */
    static JSONArray point(double x, double y){ try { return new JSONArray().put(x).put(y); } catch(JSONException e){ throw new IllegalArgumentException("Enter valid corner measurements."); } }

    /** Parses ISO-style timestamps and plain dates; 0 means unknown. */
    static long date(String value){
        // Cuts fractional seconds to three digits for the SSS field: ".123456Z" becomes ".123Z".
        value = value.replaceFirst("(\\.\\d{3})\\d+", "$1");
        // Patterns run from most to least specific; XXX accepts Z or an offset such as +02:00.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX","yyyy-MM-dd'T'HH:mm:ssXXX","yyyy-MM-dd'T'HH:mmXXX","yyyy-MM-dd"};
        for(String pattern:patterns){
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                f.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date parsed = f.parse(value, position);
                // The whole string must be consumed, so trailing text rejects a pattern;
                // non-lenient parsing rejects values such as month 13. A plain date is midnight in
                // the default time zone.
                if(parsed != null && position.getIndex() == value.length()) return parsed.getTime();
            } catch(Exception ignored) {}
        }
        return 0;
    }
}
