package unnamed;

import java.util.Hashtable;

// Callback interface
public interface HtmlHandler {

    // Called at the start of a document
    void startDocument();

    // Called for each start tag
    void startTag(String name, Hashtable attributes);

    // Called for each end tag
    void endTag(String name);

    // Called for each string of characters
    void handleText(String text, boolean whitespace);

    // Called at the end of a document
    void endDocument();

}
