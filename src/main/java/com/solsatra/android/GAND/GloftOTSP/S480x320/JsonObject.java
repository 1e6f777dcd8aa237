/*
 * Minimal JSON-like parser and map that keeps keys and values in parallel growable arrays, filled
 * by the string constructor. parseObject finds each quoted key, findValueEnd locates where its
 * value stops, and parseValue turns that span into a String, a nested JsonObject or an Object[] of
 * parsed items, recursing for nesting. Scalars, numbers included, are stored as Strings, so getInt
 * parses them on demand. toString writes the map back out as JSON text.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

public final class JsonObject
{
    /**
     * Number of entries in use; keys[i] and values[i] for i below size form each pair, and put
     * keeps size below the array length so the next slot always exists.
     */
    private int size;

    private String[] keys;

    private Object[] values;

    /**
     * False when braces do not balance or parsing threw; an object built from null also leaves it
     * false, because that constructor returns before setting it.
     */
    boolean valid;

    public JsonObject()
    {
        size = 0;
        keys = new String[10];
        values = new Object[10];
        valid = true;
    }

    public JsonObject(String jsonData)
    {
        if (jsonData == null)
            return;
        size = 0;
        keys = new String[10];
        values = new Object[10];
        String data = jsonData;

        // a top-level array is wrapped under the key "json"
        if (data.startsWith("["))
        {
            // For example [1,2] becomes {"json":[1,2]}, which is read back with get("json") as an
            // Object[].
            data = new StringBuffer("{\"json\":").append(data).append("}").toString();
        }

        // Only braces are counted, and braces inside strings are skipped; square brackets are not
        // checked.
        valid = isBalanced(data);

        if (valid)
            parseObject(data, 0, data.length());
    }

    public final int getInt(String key)
        throws Exception
    {
        Object value = get(key);
        if (value == null) {
            throw new Exception(
                new StringBuffer("Key not found: ").append(key).toString());
        }
        // Throws ClassCastException when the value is a nested object or an array; the fractional
        // part is cut, so "12.7" gives 12 and "-3.9" gives -3.
        String s = (String)value;

        int endIdx = s.indexOf('.');
        if (endIdx != -1) {
            s = s.substring(0, s.indexOf('.'));
        }
        return Integer.parseInt(s);
    }

    public final String getString(String key)
        throws Exception
    {
        Object value = get(key);
        if (value == null) {
            throw new Exception(
                new StringBuffer("Key not found: ").append(key).toString());
        }
        return value.toString();
    }

    /**
     * end points one past the delimiter that stopped findValueEnd, so end - 1 drops it: the span
     * 12} yields "12".
     */
    private static String substringTrim(String source, int start, int end)
    {
        if (end <= start)
            return "";
        return source.substring(start, end - 1).trim();
    }

    private static void appendValue(StringBuffer sb, Object value)
    {
        // strings are quoted unless they consist only of digits
        boolean isString = false;
        // Only a value whose toString equals itself, that is a String, can be quoted; a String of
        // digits only, such as "42", is written bare, while "4.5" is quoted and escaped.
        if (value.toString().equals(value)) {
            String s = value.toString();
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isDigit(s.charAt(i))) {
                    isString = true;
                    break;
                }
            }
        }
        if (isString) {
            sb.append("\"");
            value = value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        }
        sb.append(value);
        if (isString)
            sb.append("\"");
    }

    private static boolean isBalanced(String data)
    {
        // quote holds the open quote character, or 0 outside quotes, so the brace inside {"a":"}"}
        // is ignored and the count ends at 0.
        int nestCount = 0;
        char quote = 0;
        for (int i = 0; i < data.length(); i++) {
        	char currentChar = data.charAt(i);
            if (currentChar == '\\') {
            	i++;
            }
            else if (quote != 0) {
            	if (currentChar == quote)
            		quote = 0;
            }
            else if ((currentChar == '"') || (currentChar == '\'')) {
            	quote = currentChar;
            }
            else if (currentChar == '{') {
            	nestCount++;
            }
            else if (currentChar == '}') {
            	nestCount--;
            }
        }
        return nestCount == 0;
    }

    private int indexOfKey(String key)
    {
        if (key != null) {
            for (int i = 0; i < size; i++) {
                if (keys[i].equals(key))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Scans for the next quoted token and takes it as a key, returning once no complete quoted
     * token remains before end. Any exception, such as an index out of range, marks the object
     * invalid instead of propagating.
     */
    private void parseObject(String data, int start, int end)
    {
        try
        {
            String key;
            int startPtr = start;
            do
            {
                StringBuffer token = new StringBuffer();
                boolean inQuote = false;
                boolean hasToken = false;
                boolean inEscape = false;
                int i = startPtr;
                // Leaves i on the key's closing quote: text outside quotes, such as braces, commas
                // and whitespace, is stepped over, and quoted characters are collected with
                // escapes decoded.
                do
                {
    		    	if (i < end)
    		    	{
	    		    	char currentChar = data.charAt(i);
	    		        if (!inEscape)
	    		        {
	    					switch(currentChar)
	    					{
	    		            case '\\':
	    		                inEscape = true;
	    		                i++;
	    		                continue;
	    		            case '"':
	    		            case '\'':
	    		                inQuote = !inQuote;
	    		                if (!inQuote) {
	    		                    hasToken = true;
	    		                    break;
	    		                }
	    		                i++;
	    		                continue;
	    		            default:
	    		            	if (inQuote) {
	    		            		token.append(currentChar);
	    						}
	    		            	i++;
	    		            	continue;
	    		            
	    					}
	    		        } else {
	    					switch (currentChar)
	    					{
		    		            case 'n':
		    		                token.append('\n');
		    		                break;
		    		            case 'r':
		    		                token.append('\r');
		    		                break;
		    					case 't':
		    						token.append('\t');
		    						break;
		    					case 'b':	
		    						token.append('\b');
		    						break;
		    					case 'f':
		    						token.append('\f');
		    						break;
	    		            	default:
	    		            		token.append(currentChar);
	    					}
	    		            inEscape = false;
	    		            i++;
	    		            continue;
	    		        }
                    }
                    break;
                } while (true);
                key = hasToken ? token.toString() : null;
                if (key == null)
                    return;

                // The value is looked for from just past the key's closing quote.
                int pos = i + 1;
                // The returned index, just past the value's terminator, is both the value's end
                // and the start of the next key search.
                int nextPos = findValueEnd(data, pos, end);
                put(key, parseValue(data, pos, nextPos));
                startPtr = nextPos;
            } while (true);
        } catch (Exception e) {
            valid = false;
            e.printStackTrace();
        }
    }

    /**
     * Returns the index just past the value that begins at start, or -1 if none ends before end. A
     * quoted value ends at its matching quote, a bracketed one when its nesting count returns to
     * 0, and a bare one at the first comma, ] or } after a value character; activeDelim keeps the
     * first opening character so that other kinds inside it are not counted.
     */
    private static int findValueEnd(String data, int start, int end)
    {
        char activeDelim = '\000';
        boolean hasToken = false;
        int nestCount = 0;
        int i = start; 
        for (; i < end; i++) {
            char currentChar = data.charAt(i);
            // hasToken stops a leading separator, such as the : after a key or the , after a
            // previous item, from ending the value early.
            if (!Character.isWhitespace(currentChar) && (currentChar != ':') && (currentChar != ',') && (currentChar != '}') && (currentChar != ']')) {
                hasToken = true;
            }
            switch(currentChar)
            {
            case '\\':
                i++;
                break;
            case '\'':
            case '"':
                if (activeDelim == 0)
                    activeDelim = currentChar;
                else if (currentChar == activeDelim)
                    return i + 1;
                break;
            case '[':
            case '{':
                if ((activeDelim != 0) && (activeDelim != currentChar))
                    break;
                nestCount++;
                activeDelim = currentChar;
                break;
            case ']':
                if (activeDelim == '[')
                    nestCount--;
                if ((nestCount != 0) || (!hasToken) || (activeDelim == '"'))
                    break;
                return i + 1;
            case '}':
                if (activeDelim == '{')
                    nestCount--;
                if ((nestCount != 0) || (!hasToken) || (activeDelim == '"'))
                    break;
                return i + 1;
            case ',':
                if ((activeDelim != 0) || (!hasToken))
                    break;
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Chooses how to parse by the first character after separators: { builds a nested JsonObject
     * from the rest of the span, a quote yields its unquoted text, [ yields an Object[] of items,
     * and anything else yields the trimmed text before the terminator.
     */
    private Object parseValue(String data, int start, int end) {
        // skip separators before the value
        char currentChar = '\000';
        int i = start;
        for (; i < end; i++) {
            currentChar = data.charAt(i);
            if (!Character.isWhitespace(currentChar) && (currentChar != ':') && (currentChar != ','))
                break;
        }
        switch (currentChar)
        {
        case '{':
            return new JsonObject(data.substring(i, end));
            
        case '"':
        case '\'':
        {
            // Escapes are decoded as in keys, and spaces inside the quotes are kept.
            StringBuffer value = new StringBuffer();
            // j stops before end - 1, the closing quote; for "a\tb" the result is a, a tab, then
            // b.
            for (int j = i + 1; j < end - 1; j++) {
                char c = data.charAt(j);
                if (c == '\\' && ++j < end - 1) {
                    c = data.charAt(j);
                    int k = "nrtbf".indexOf(c);
                    if (k != -1)
                        c = "\n\r\t\b\f".charAt(k);
                }
                value.append(c);
            }
            return value.toString();
        }
            
        case '[':
        {
            int st = i + 1;
            int endIndex = st;
            int count = -1;
            // Counts items by calling findValueEnd until it returns -1; for [1,2] the first call
            // ends after the comma and the second after ], giving a count of 2.
            do {
                endIndex = findValueEnd(data, endIndex, end);
                count++;
            }
            while (endIndex != -1);
            if (count >= 0) {
                Object[] vals = new Object[count];
                int item_start = st;
                int item_end = 0;
                item_end = findValueEnd(data, item_start, end);

                int pos = 0;
                while (item_end >= 0) {
                    // Each item goes through parseValue, so for [1,2] vals holds the Strings "1"
                    // and "2", and nested arrays or objects recurse.
                    vals[pos] = parseValue(data, item_start, item_end);
                    item_start = item_end;
                    item_end = findValueEnd(data, item_start, end);
                    pos++;
                }

                return vals;
            }
            return null;
        }

        default:
        	return substringTrim(data, i, end);
        }
    }

    public final void put(String key, Object value)
    {
        int index = indexOfKey(key);
        if (index != -1) {
            values[index] = value;
        } else {
            keys[size] = key;
            values[size] = value;
            size += 1;

            // Grows by five once full, so capacity goes from 10 to 15 when the tenth key is added;
            // an existing key is overwritten in place and keeps its position.
            if (size == keys.length)
            {
                int newSize = size + 5;

                String[] newKeys = new String[newSize];
                Object[] newValues = new Object[newSize];

                System.arraycopy(keys, 0, newKeys, 0, size);
                System.arraycopy(values, 0, newValues, 0, size);

                keys = newKeys;
                values = newValues;
            }
        }
    }

    public final Object get(String key)
    {
        int index = indexOfKey(key);
        if (index != -1)
            return values[index];
        return null;
    }

    public final String toString()
    {
    	StringBuffer buffer = new StringBuffer();

        buffer.append("{");
        Object[] array = null;

        for (int i = 0; i < size; i++) {
            appendValue(buffer, keys[i]);
            buffer.append(": ");
            Object value = values[i];
            // Array values are written element by element; nested JsonObject values go through
            // appendValue, whose toString gives their JSON text.
            if (value.getClass().isArray()) {
                array = (Object[])value;
                buffer.append("[");
                for (int j = 0; j < array.length; j++) {
                    appendValue(buffer, array[j]);
                    if (j < array.length - 1)
                        buffer.append(", ");
                }
                buffer.append("]");
            } else {
                appendValue(buffer, value);
            }
            if (i < size - 1)
                buffer.append(", ");
        }
        buffer.append("}");

        return buffer.toString();
    }
}
