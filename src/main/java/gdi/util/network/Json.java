/*
 * Wraps a JSON object as a HashMap that Gson parses and writes, built from text, from a URL's
 * contents or from an existing map. Parsed numbers are Doubles, so the numeric getters read a
 * Double and narrow it, and any other stored type reads as null. Nested objects stay as maps
 * inside the tree, and get hands them out as Json objects sharing that map, so edits through them
 * change the parent. Copies are shallow, and parse or I/O failures surface as RuntimeException.
 */
package gdi.util.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

public class Json {

    /**
     * Holds plain values, lists and HashMaps rather than Json objects, so the whole tree is
     * something Gson can write directly.
     */
    protected final HashMap<String,Object> map;	
    /**
     * One Gson instance serves every parse and write; Gson instances can be shared across threads.
     */
    private static final Gson gson = new Gson();
       
    public Json(){
    	
    	this.map = new HashMap<>();
    }
    
    public Json(Json copy){
    	// HashMap.clone is shallow: top-level keys are independent, but nested maps and lists stay
    	// shared with the source.
    	this.map = (HashMap<String, Object>) copy.map.clone();
    }
    
    protected Object clone() throws CloneNotSupportedException{
    	// Returns a copy through the copy constructor rather than Object.clone.
    	return new Json(this);
    }
    
    private static String load(URL url) {
        // A null URL yields empty text, which the String constructor turns into an empty object.
        if (url == null) return "";
        try (final BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
            final StringBuilder sb = new StringBuilder();
            String inputLine;

            while ((inputLine = in.readLine()) != null) sb.append(inputLine + "\n");

            return sb.toString();
        } catch (final IOException e) {
            // I/O failures escape unchecked, so the URL constructor needs no throws clause.
            throw new RuntimeException(e);
        }
    }
    
    public Json(URL url) {
    	// Reads the whole resource first, then parses it exactly as a string would be parsed.
    	this(load(url));
    }
    
    protected Json(HashMap<String,Object> newMap){
    	// Adopts the given map without copying; get relies on this so that the returned Json and
    	// its parent share one map.
    	this.map = newMap;
    }
    
    /**
     * Any parse failure is rethrown as a RuntimeException. Empty text gives an empty object.
     */
    protected Json(String json){
    	// The anonymous TypeToken subclass keeps the generic type so Gson builds a HashMap;
    	// numbers inside it become Double.
    	final Type collectionType = new TypeToken<HashMap<String,Object>>(){}.getType();
    	try{
    		HashMap<String,Object> parsed = gson.fromJson(json, collectionType);
    		// Gson returns null for empty input, which becomes an empty map here.
    		this.map = parsed == null ? new HashMap<>() : parsed;
    	}catch(Throwable t){
    		// Only the message is passed on, not the cause.
    		throw new RuntimeException(t.getMessage());
    	}
    }
    
    public static List<Byte> parseByteArray(String array){
    	// Strips every plus sign and adds any missing bracket, so "1, +2" becomes "[1, 2]" before
    	// Gson reads it as bytes.
    	array = array.replaceAll("\\+", "").trim();
    	if(!array.startsWith("["))
    		array = "[" + array;
    	if(!array.endsWith("]"))
    		array = array + "]";
    	try{
    		return gson.fromJson(array, new TypeToken<ArrayList<Byte>>(){}.getType());
    	}catch(Throwable t){
    		throw new RuntimeException(t.getMessage());
    	}
    }
    
    public static List<Integer> parseIntegerArray(String array){
    	// Same normalising as parseByteArray, then read as Integers.
    	array = array.replaceAll("\\+", "").trim();
    	if(!array.startsWith("["))
    		array = "[" + array;
    	if(!array.endsWith("]"))
    		array = array + "]";
    	try{
    		return gson.fromJson(array, new TypeToken<ArrayList<Integer>>(){}.getType());
    	}catch(Throwable t){
    		throw new RuntimeException(t.getMessage());
    	}
    }
    	
    public static Json fromJson(String json){
    	return new Json(json);
    }
    
	    /**
	     * The typed overloads return the previous value when it has the argument's type, else null:
	     * a parsed number is a Double, so putting an Integer over it returns null.
	     */
	    public Object put(final String key, final Object value){
	    	// Returns whatever was stored before under the key, of any type, or null.
	    	return this.map.put(key, value);
	    }

	    /**
	     * Returns the old value only when it has the requested type; for example, a stored String
	     * replaced through put(key, Double) gives null.
	     */
	    private static <T> T previous(final Class<T> type, final Object old){
	    	return type.isInstance(old) ? type.cast(old) : null;
	    }
	    
	    public Double put(final String key, final Double value){
	    	return previous(Double.class, this.map.put(key, value));
	    }
	    public Integer put(final String key, final Integer value){
	    	return previous(Integer.class, this.map.put(key, value));
	    }
	    public Long put(final String key, final Long value){
	    	return previous(Long.class, this.map.put(key, value));
	    }
	    public Float put(final String key, final Float value){
	    	return previous(Float.class, this.map.put(key, value));
	    }
	    public Byte put(final String key, final Byte value){
	    	return previous(Byte.class, this.map.put(key, value));
	    }
	    public Short put(final String key, final Short value){
	    	return previous(Short.class, this.map.put(key, value));
	    }
	    public String put(final String key, final String value){
	    	return previous(String.class, this.map.put(key, value));
	    }
	    public Boolean put(final String key, final Boolean value){
	    	return previous(Boolean.class, this.map.put(key, value));
	    }
	    public <T> List<T> put(final String key, final List<T> value){
	    	// The check is on the raw List type, so any previous list is returned whatever its
	    	// elements are.
	    	return previous(List.class, this.map.put(key, value));
	    }
	    public Json put(final String key, final Json value){
	    	// Stores the argument's own map, not a copy, so later changes through value also show
	    	// here; the return is the argument itself, not the previous entry.
	    	this.map.put(key, value.map);
	    	return value;
	    }
    
    public Object remove(final String key){
    	return this.map.remove(key);
    }
    
    public void clear(){
    	this.map.clear();
    }
    
    public Object get(final String key){
    	Object ret = this.map.get(key);
    	if(ret instanceof Map && !(ret instanceof HashMap)){
    		// Gson gives nested objects as another Map: keep a HashMap in its place to share
    		ret = new HashMap<>((Map) ret);
    		this.map.put(key, ret);
    	}
    	// Each call wraps the same HashMap in a fresh Json, so edits through the returned object
    	// change this object's tree.
    	if(ret instanceof HashMap){
    		HashMap mm = (HashMap)ret;
    		ret = new Json(mm);
    	}
    	return ret;
    }
    /**
     * <p>returns double: because of json internal formatting...</p> 
     */
    public Double getDouble(final String key){
    	Object o = this.get(key);
    	// Only a Double is accepted; a number stored through a typed put of another numeric type
    	// reads as null.
    	if(o instanceof Double){
    		return (Double) o;
    	}
    	return null;
    }
    
    public Float getFloat(final String key){
    	Object o = this.get(key);
    	if(o instanceof Double){
    		return (float)(double)(Double) o;
    	}
    	return null;
    }   

    public Long getLong(final String key){
    	Object o = this.get(key);
    	if(o instanceof Double){
    		return (long)(double)(Double) o;
    	}
    	return null;
    }   

    public Integer getInteger(final String key){
    	Object o = this.get(key);
    	if(o instanceof Double){
    		// Narrowing truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
    		return (int)(double)(Double) o;
    	}
    	return null;
    }
    
    public Byte getByte(final String key){
    	Object o = this.get(key);
    	if(o instanceof Double){
    		// The cast goes through int first, so 300.0 wraps to 44.
    		return (byte)(double)(Double) o;
    	}
    	return null;
    }
    
    public Short getShort(final String key){
    	Object o = this.get(key);
    	if(o instanceof Double){
    		return (short)(double)(Double) o;
    	}
    	return null;
    }
    
    public String getString(final String key){
    	Object o = this.get(key);
    	if(o instanceof String){
    		return (String) o;
    	}
    	return null;
    }
    
    public Boolean getBoolean(final String key){
    	Object o = this.get(key);
    	if(o instanceof Boolean){
    		return (Boolean) o;
    	}
    	return null;
    }
    
    public <T> List<T> getList(final String key){
    	Object o = this.get(key);
    	// Gson parses arrays as lists; element types are not checked, and numbers in them stay
    	// Double.
    	if(o instanceof List){
    		return (List<T>) o;
    	}
    	return null;
    }
    
    
    
    public Json getJson(final String key){
    	Object o = this.get(key);
    	// Nested objects pass this check because get turns them into Json.
    	if(o instanceof Json){
    		return (Json) o;
    	}
    	return null;
    }
    
    public boolean containsKey(String key) {
          return this.map.containsKey(key);
        }

        
        public void forEach(BiConsumer<? super String, ? super Object> action) {
          this.map.forEach(action);
        }
        
        
        public Stream<Map.Entry<String, Object>> stream(){
          // Streams the live entries; nested objects appear as raw maps, not as Json.
          return this.map.entrySet().stream();
        }
    
    public String toString(){
    	try{
    		// Writes the backing map, nested maps and lists included.
    		return gson.toJson(this.map);
    	}catch(Throwable t){
    		throw new RuntimeException(t.getMessage());
    	}
    }
    
}
