/*
 * Serves two purposes: a delimiter splitter, and a one-pass markup reader. parse reads the whole
 * stream into memory, decodes it and scans for '<'. Text between tags goes through decode to
 * handleText. Each construct starting at a '<' is consumed up to its closing marker, or to the end
 * of input when the marker is missing. readTag collects a start tag's name and attributes, and
 * emits endTag itself for a self-closing tag. startDocument and endDocument bracket every parse.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Splits a string at any of the delimiter characters; and, through parse, reads XML or loose HTML
 * into the calls of an HtmlHandler: start tags with their attributes, end tags (also for a tag
 * closed with "/>"), text with its entities decoded. Comments, declarations and processing
 * instructions are skipped; CDATA is text.
 */
public final class Tokenizer {

    private final String source;
    private final String delimiters;
    /**
     * The index of the next unread character. It is never reset, so a tokenizer is used for one
     * pass only.
     */
    private int position;

    public Tokenizer(String source, String delimiters) {
        this.source = source != null ? source : "";
        this.delimiters = delimiters;
    }

    public final boolean hasMoreTokens() {
        // Skips delimiters so the position rests on a token's first character. For "a,,b" with ","
        // the tokens are "a" then "b", with no empty token between them.
        while (position < source.length() && delimiters.indexOf(source.charAt(position)) != -1) {
            position++;
        }
        return position < source.length();
    }

    public final String nextToken() {
        // Called first so leading delimiters are skipped. When no tokens remain, the result is the
        // empty string.
        hasMoreTokens();
        int start = position;
        while (position < source.length() && delimiters.indexOf(source.charAt(position)) == -1) {
            position++;
        }
        return source.substring(start, position);
    }

    public static void parse(InputStream in, String encoding, HtmlHandler handler) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        // The bytes are decoded only after all have been read, so a multi-byte character split
        // across reads stays whole. A null encoding means UTF-8.
        parse(new String(bytes.toByteArray(), encoding != null ? encoding : "UTF-8"), handler);
    }

    private static void parse(String text, HtmlHandler handler) {
        handler.startDocument();
        int length = text.length();
        int i = 0;
        while (i < length) {
            int lt = text.indexOf('<', i);
            if (lt == -1) {
                lt = length;
            }
            if (lt > i) {
                // The second argument is true when the text is only whitespace after decoding.
                emitText(text.substring(i, lt), handler);
            }
            if (lt >= length) {
                break;
            }
            if (text.startsWith("<!--", lt)) {
                // An unclosed comment swallows the rest of the input.
                i = skipPast(text, "-->", lt);
            } else if (text.startsWith("<![CDATA[", lt)) {
                int end = text.indexOf("]]>", lt);
                end = end == -1 ? length : end;
                // CDATA content bypasses decode, so "&amp;" inside it stays as written. The offset
                // 9 is the length of "<![CDATA[".
                handler.handleText(text.substring(lt + 9, end), false);
                i = Math.min(length, end + 3);
            } else if (text.startsWith("<!", lt) || text.startsWith("<?", lt)) {
                i = skipPast(text, ">", lt);
            } else if (text.startsWith("</", lt)) {
                int end = text.indexOf('>', lt);
                end = end == -1 ? length : end;
                // Without a '>', the end tag name runs to the end of input and i moves past
                // length, which ends the loop.
                handler.endTag(text.substring(lt + 2, end).trim());
                i = end + 1;
            } else {
                i = readTag(text, lt + 1, handler);
            }
        }
        handler.endDocument();
    }

    private static int skipPast(String text, String end, int from) {
        int at = text.indexOf(end, from);
        return at == -1 ? text.length() : at + end.length();
    }

    private static void emitText(String raw, HtmlHandler handler) {
        String decoded = decode(raw);
        handler.handleText(decoded, decoded.trim().length() == 0);
    }

    // Reads a start tag from just after its '<'; returns the position after its '>'.
    private static int readTag(String text, int i, HtmlHandler handler) {
        int length = text.length();
        int start = i;
        // The tag name stops at whitespace, '/' or '>', so "<br/>" gives "br".
        while (i < length && " \t\r\n/>".indexOf(text.charAt(i)) == -1) {
            i++;
        }
        String name = text.substring(start, i);
        Hashtable attributes = new Hashtable();
        boolean empty = false;
        while (i < length) {
            char c = text.charAt(i);
            if (c == '>') {
                i++;
                break;
            }
            if (c == '/') {
                // A '/' marks the tag self-closing, but any attribute read after it clears the
                // flag. So only a '/' followed by nothing but whitespace before '>' counts.
                empty = true;
                i++;
                continue;
            }
            if (c <= ' ') {
                i++;
                continue;
            }
            int nameStart = i;
            while (i < length && "= \t\r\n/>".indexOf(text.charAt(i)) == -1) {
                i++;
            }
            String attribute = text.substring(nameStart, i);
            // An attribute with no '=' takes its own name as its value, so checked gives
            // checked=checked.
            String value = attribute;
            while (i < length && text.charAt(i) <= ' ') {
                i++;
            }
            if (i < length && text.charAt(i) == '=') {
                i++;
                while (i < length && text.charAt(i) <= ' ') {
                    i++;
                }
                if (i < length && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
                    char quote = text.charAt(i);
                    int end = text.indexOf(quote, i + 1);
                    // An unclosed quote carries the value to the end of input.
                    end = end == -1 ? length : end;
                    value = decode(text.substring(i + 1, end));
                    i = Math.min(length, end + 1);
                } else {
                    int valueStart = i;
                    // An unquoted value stops at whitespace or '>' but not at '/'. So in <a
                    // href=x/> the value is "x/" and the tag is not self-closing.
                    while (i < length && " \t\r\n>".indexOf(text.charAt(i)) == -1) {
                        i++;
                    }
                    value = decode(text.substring(valueStart, i));
                }
            }
            // A repeated attribute keeps its last value.
            attributes.put(attribute, value);
            empty = false;
        }
        handler.startTag(name, attributes);
        if (empty) {
            handler.endTag(name);
        }
        return i;
    }

    // Replaces the entities of markup text with their characters.
    static String decode(String raw) {
        int amp = raw.indexOf('&');
        // Text with no '&' is returned as it is, with no new buffer.
        if (amp == -1) {
            return raw;
        }
        StringBuffer out = new StringBuffer(raw.substring(0, amp));
        int i = amp;
        while (i < raw.length()) {
            char c = raw.charAt(i);
            int semicolon = c == '&' ? raw.indexOf(';', i) : -1;
            // Only a ';' within 10 characters of the '&' ends an entity; otherwise the character
            // is copied as is.
            if (semicolon == -1 || semicolon - i > 10) {
                out.append(c);
                i++;
                continue;
            }
            String entity = raw.substring(i + 1, semicolon);
            char decoded = 0;
            if ("lt".equals(entity)) {
                decoded = '<';
            } else if ("gt".equals(entity)) {
                decoded = '>';
            } else if ("amp".equals(entity)) {
                decoded = '&';
            } else if ("quot".equals(entity)) {
                decoded = '"';
            } else if ("apos".equals(entity)) {
                decoded = '\'';
            } else if ("nbsp".equals(entity)) {
                decoded = ' ';
            } else if (entity.startsWith("#x") || entity.startsWith("#X")) {
                // Numeric references are decoded here: "&#x41;" and "&#65;" both give 'A'.
                decoded = (char) Integer.parseInt(entity.substring(2), 16);
            } else if (entity.startsWith("#")) {
                decoded = (char) Integer.parseInt(entity.substring(1));
            }
            if (decoded == 0) {
                // An unknown name keeps its '&', and the scan resumes just after it, so the rest
                // of the reference is copied literally; "&copy;" stays as written.
                out.append(c);
                i++;
            } else {
                out.append(decoded);
                i = semicolon + 1;
            }
        }
        return out.toString();
    }
}
