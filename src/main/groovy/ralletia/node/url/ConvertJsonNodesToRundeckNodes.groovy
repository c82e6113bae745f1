/*
 * Turns parsed JSON into node entries: each JSON object becomes one node whose fields become text
 * attributes, except tags, which processTags reads from an array or a comma-separated string.
 */
package ralletia.node.url

import com.dtolabs.rundeck.core.common.NodeEntryImpl
import com.fasterxml.jackson.databind.JsonNode
import groovy.transform.CompileStatic

@CompileStatic
class ConvertJsonNodesToRundeckNodes {
    static List<NodeEntryImpl> convertToRundeckNodes(List<JsonNode> json) {

        List<NodeEntryImpl> nodes = []
        // a single array, or a single object whose values are all objects, is a container of nodes
        def single = json.size() == 1 ? json.get(0) : null
        def top = single != null && (single.isArray() || single.every { JsonNode it -> it.isObject() }) ? single.elements() : json.iterator()
        top.forEachRemaining((JsonNode jn) -> {
            NodeEntryImpl node = new NodeEntryImpl()
            node.tags = new HashSet<>()
            // TreeMap keeps attribute names sorted.
            def attribs = new TreeMap()
            jn.fieldNames().forEachRemaining((String fn) -> {
                if (fn == 'tags') {
                    // Tags land in a set, so duplicates collapse, and they are kept out of the
                    // attributes.
                    node.tags.addAll(processTags(jn.get(fn)))
                } else {
                    attribs.put(fn, jn.get(fn).asText())
                }
            })
            node.attributes = attribs
            nodes.add(node)
        })
        nodes
    }

    static List<String> processTags(final JsonNode jsonNode) {
        List<String> tags = []
        if (jsonNode.isArray()) {
            jsonNode.elements().forEachRemaining((JsonNode jn) -> {
                tags.add(jn.asText())
            })
        } else {
            // For example, "web, db ,prod" becomes web, db and prod.
            tags.addAll(jsonNode.asText().split(',').collect { it.trim() })
        }

        tags
    }
}
