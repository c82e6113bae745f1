/*
 * Fetches a JSON document over HTTP and turns it into a Rundeck node set. getNodes reads url,
 * headers, tags, jqTransformer and authorizationHeader from the configuration, builds request
 * headers (resolving the Authorization value from key storage when it names a keys path), and gets
 * the body through retrieveNodes. It then either runs the body through JsonResponseTransformer and
 * ConvertJsonNodesToRundeckNodes or maps it straight to nodes with Jackson. Every node receives
 * the supplemental tags before it is added to the set. Failures while parsing headers, fetching,
 * transforming or mapping are rethrown as ResourceModelSourceException.
 */
package ralletia.node.url

import com.dtolabs.rundeck.core.common.INodeSet
import com.dtolabs.rundeck.core.common.NodeEntryImpl
import com.dtolabs.rundeck.core.common.NodeSetImpl
import com.dtolabs.rundeck.core.resources.ResourceModelSource
import com.dtolabs.rundeck.core.resources.ResourceModelSourceException
import com.dtolabs.rundeck.core.storage.keys.KeyStorageTree
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.apache.commons.lang.StringUtils
import org.rundeck.app.spi.Services
import org.rundeck.storage.api.PathUtil
import org.rundeck.storage.api.StorageException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class HttpJsonNodeSource implements ResourceModelSource {

    Logger log = LoggerFactory.getLogger(HttpJsonNodeSource)
    /**
     * One mapper is shared by all instances; it is only read from here, never reconfigured.
     */
    static ObjectMapper mapper = new ObjectMapper()
    /**
     * Holds the plugin property values, read by name in getNodes.
     */
    private final Properties configuration
    private final Services services

    public HttpJsonNodeSource(final Services services, final Properties configuration) {
        this.services = services
        this.configuration = configuration
    }

    @Override
    public INodeSet getNodes() throws ResourceModelSourceException {
        def String url = configuration.getProperty("url")
        def String headers = configuration.getProperty("headers")
        def String tags = configuration.getProperty("tags")
        def String jqTransformer = configuration.getProperty("jqTransformer")
        def String authHeader = configuration.getProperty("authorizationHeader")

        def Properties headerProps = new Properties()
        // The headers text is parsed in java.util.Properties format, so "A=1" and "B=2" on
        // separate lines yield two headers.
        if(!StringUtils.isEmpty(headers)) {
            try {
                headerProps.load(new StringReader(headers))
            } catch (Exception ex) {
                throw new ResourceModelSourceException("Failed to parse headers", ex)
            }
        }
        if (!StringUtils.isEmpty(authHeader)) {

            // A value starting with "keys" is treated as a key storage path and replaced by the
            // stored password; any other value is sent literally, with no prefix added.
            if(authHeader.startsWith("keys")) {
                def keyStorage = services.getService(KeyStorageTree)
                def secret = getPasswordFromKeyStorage(authHeader, keyStorage)
                // This runs after the supplemental headers are loaded, so it replaces any
                // Authorization entry given there.
                headerProps.put("Authorization", secret)
            } else {
                headerProps.put("Authorization", authHeader)
            }
        }
        // Set last, so it overrides any Content-Type from the supplemental headers.
        headerProps.put("Content-Type", "application/json")

        def JsonResponseTransformer transformer = new JsonResponseTransformer()

        def String jsonInput = null

        try {
            // Any exception from retrieveNodes, including a non-successful status, is wrapped with
            // the cause's message.
            jsonInput = retrieveNodes(url, headerProps)
        } catch (Exception ex) {
            throw new ResourceModelSourceException("Failed to retrieve nodes from url - ${ex.getMessage()}", ex)
        }
        // A null or empty body is rejected before any parsing.
        if(StringUtils.isEmpty(jsonInput)) {
            throw new ResourceModelSourceException("No data received from specified url")
        }

        def Set<String> supplementalTags = new HashSet<>()
        if (!StringUtils.isEmpty(tags)) {
            // Split on commas without trimming, so "a, b" gives the tags "a" and " b".
            supplementalTags.addAll(Arrays.asList(tags.split(",")))
        }
        def NodeSetImpl nodeSet = new NodeSetImpl()

        List<NodeEntryImpl> nodes = null
        if (StringUtils.isNotEmpty(jqTransformer)) {
            List<JsonNode> jnodes = null
            try {
                jnodes = transformer.transform(jqTransformer, jsonInput)
            } catch (Exception ex) {
                // The full payload is logged at error level to help diagnose the jq template.
                log.error("Unable to transform this json payload: {}", jsonInput)
                throw new ResourceModelSourceException("Failed to transform json with given jq template", ex)
            }

            try {
                nodes = ConvertJsonNodesToRundeckNodes.convertToRundeckNodes(jnodes)
            } catch (Exception ex) {
                throw new ResourceModelSourceException("Failed to convert json to rundeck nodes", ex)
            }
        } else {

            try {
                // Without jq, the payload must already be Rundeck node JSON: either an object
                // whose values are nodes or an array of nodes.
                if(jsonInput.trim().startsWith("{")) {
                    // A TreeMap yields nodes in key order; the keys are discarded, so each node
                    // entry must carry its own name.
                    Map mapNodes = mapper.readValue(jsonInput, mapper.getTypeFactory().constructMapType(TreeMap, String.class, NodeEntryImpl.class))
                    nodes = new ArrayList<>(mapNodes.values())
                } else {
                    nodes = mapper.readValue(jsonInput, mapper.getTypeFactory().constructCollectionType(List, NodeEntryImpl.class))
                }
            } catch (Exception ex) {
                throw new ResourceModelSourceException("Json could not be converted to Rundeck nodes. " +
                        "Please check the url payload to ensure that it matches Rundeck JSON node format. " +
                        "JSON payload: "+jsonInput, ex)
            }
            
        }

        // Supplemental tags are added to each node's tag set before the node is put into the set.
        nodes.forEach{
            it.getTags().addAll(supplementalTags)
            nodeSet.putNode(it)
        }
        return nodeSet
    }

    /**
     * Reads the password at the path and decodes its bytes with the platform default charset; any
     * failure is rethrown as a StorageException naming the path.
     */
    public String getPasswordFromKeyStorage( String path, KeyStorageTree storage) {
        try {
            return new String(storage.readPassword(path))
        } catch (Exception e) {
            throw StorageException.readException(PathUtil.asPath(path), "error accessing key storage at " + path + ": " + e.message)
        }
    }

    /**
     * Builds a new client for each call, sends every header entry, and returns the whole body as a
     * string. A non-successful status throws with the code, and the finally block closes the
     * response whether or not an error occurred.
     */
    private String retrieveNodes(String url, Properties headerProps) throws IOException{

        OkHttpClient client = new OkHttpClient()
        Response rsp = null
        try {
            def rqBuilder = new Request.Builder().url(url)
            headerProps.forEach {key, value->
                rqBuilder.addHeader(key.toString(), value.toString())
            }
            rsp = client.newCall(rqBuilder.build()).execute()
            if(!rsp.isSuccessful()) {
                throw new RuntimeException("Endpoint returned non-successful response: "+rsp.code())
            }
            return rsp.body().string()
        } finally {
            if(rsp!=null) {
                rsp.close()
            }
        }
    }
}
