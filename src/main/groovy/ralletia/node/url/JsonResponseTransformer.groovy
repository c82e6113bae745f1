/*
 * Runs a jq 1.6 query over a JSON string and returns all of its outputs as a list.
 */
package ralletia.node.url

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import net.thisptr.jackson.jq.BuiltinFunctionLoader
import net.thisptr.jackson.jq.JsonQuery
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.Versions

public class JsonResponseTransformer {

    static ObjectMapper mapper = new ObjectMapper()

    public List<JsonNode> transform(String jqTemplate, String inputString) throws JsonProcessingException {
        // A fresh scope with the built-in functions is made on each call, so nothing carries over
        // between calls.
        Scope rootScope = Scope.newEmptyScope()
        BuiltinFunctionLoader.getInstance().loadFunctions(Versions.JQ_1_6, rootScope)
        JsonQuery q = JsonQuery.compile(jqTemplate, Versions.JQ_1_6)
        JsonNode input = mapper.readTree(inputString)

        ArrayList<JsonNode> out = new ArrayList<>()
        // Each emitted result becomes one list entry, so ".[]" over a three-element array gives
        // three entries.
        q.apply(rootScope, input) {
            JsonNode output ->
                out.add(output)
        }
        return out
    }

}
