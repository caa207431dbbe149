/*
 * Accepts an AgentRecord whose lower-cased name starts with the given prefix (1), else 0; the
 * prefix itself is not lower-cased.
 */
package Quadelix;

import unnamed.ItemKey;

final class NameStartsWithFilter
        implements ItemKey {

    NameStartsWithFilter(RecordStoreManager manager, String prefix) {
        filter = prefix;
    }

    public final int matches(Object obj) {
        return ((AgentRecord) obj).name.toLowerCase().startsWith(filter) ? 1 : 0;
    }

    private final String filter;
}
